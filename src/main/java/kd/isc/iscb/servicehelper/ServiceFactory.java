/*
 * Keeps a fixed table from thirteen service names to implementation class names, and getService
 * returns the singleton that TypesContainer keeps for the mapped class. The static initializer
 * fills the table before any call can run, and afterwards it is only read. The result is a plain
 * Object, so callers cast it to the service type they expect.
 */
package kd.isc.iscb.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IscMessageQueueService", "kd.isc.iscb.IscMessageQueueServiceImpl");
        // Lookups match keys exactly and are case-sensitive, so this key must be requested with
        // its upper-case ISC prefix.
        serviceMap.put("ISCDataCopyService", "kd.isc.iscb.ISCDataCopyServiceImpl");
        serviceMap.put("EventInterceptorService", "kd.isc.iscb.EventInterceptorServiceImpl");
        serviceMap.put("IscApicService", "kd.isc.iscb.IscApicServiceImpl");
        serviceMap.put("IscIntegrateSchemaService", "kd.isc.iscb.IscIntegrateSchemaServiceImpl");
        serviceMap.put("IscMetaSchemaService", "kd.isc.iscb.IscMetaSchemaServiceImpl");
        serviceMap.put("IscTestService", "kd.isc.iscb.IscTestServiceImpl");
        serviceMap.put("IscFlowService", "kd.isc.iscb.IscFlowServiceImpl");
        serviceMap.put("IscResourceService", "kd.isc.iscb.IscResourceServiceImpl");
        serviceMap.put("IscFtpService", "kd.isc.iscb.IscFtpServiceImpl");
        serviceMap.put("IscHubService", "kd.isc.iscb.IscHubServiceImpl");
        serviceMap.put("IscWebApiService", "kd.isc.iscb.IscWebApiServiceImpl");
        // Each key here is distinct; putting an existing key again would silently replace its
        // class name.
        serviceMap.put("IscSolutionService", "kd.isc.iscb.IscSolutionServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className != null) {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
        // A null name also lands here, because HashMap.get(null) finds no entry.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "isc-api-servicehelper", new Object[0]), serviceName));
    }
}
