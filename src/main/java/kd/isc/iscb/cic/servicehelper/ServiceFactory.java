/*
 * Looks up two service names in a fixed table built at class load and returns the TypesContainer
 * singleton of the mapped class, throwing IllegalArgumentException for any other name.
 */
package kd.isc.iscb.cic.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Capacity 2 with the default 0.75 load factor gives a threshold of 1, so the second put grows
     * the table to 4.
     */
    private static Map<String, String> serviceMap = new HashMap<>(2);

    static {
        serviceMap.put("IscApicService", "kd.isc.iscb.IscApicServiceImpl");
        serviceMap.put("IscWebApiService", "kd.isc.iscb.IscWebApiServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className != null) {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "isc-api-servicehelper", new Object[0]), serviceName));
    }
}
