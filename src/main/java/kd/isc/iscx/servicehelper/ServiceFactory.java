/*
 * Resolves five service names to implementation class names held in a table filled once at class
 * load, and returns the TypesContainer singleton for the matched class; names outside the table
 * raise IllegalArgumentException.
 */
package kd.isc.iscx.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IscDataExtractService", "kd.isc.iscx.platform.core.service.IscDataExtractServiceImpl");
        serviceMap.put("IscDataFlowService", "kd.isc.iscx.platform.core.service.IscDataFlowServiceImpl");
        serviceMap.put("IscDataLoadService", "kd.isc.iscx.platform.core.service.IscDataLoadServiceImpl");
        serviceMap.put("IscDataTransferService", "kd.isc.iscx.platform.core.service.IscDataTransferServiceImpl");
        // This class sits in a resource package rather than core, so the value must match its
        // fully qualified name exactly for the lookup to resolve.
        serviceMap.put("IscResourceBuildService", "kd.isc.iscx.platform.resource.service.IscResourceBuildServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className != null) {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "isc-api-servicehelper", new Object[0]), serviceName));
    }
}
