/*
 * Maps one service name to an implementation class name in a table filled once at class load, and
 * getService returns the TypesContainer singleton for that class.
 */
package kd.isc.dbc.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("IscTableCopyService", "kd.isc.dbc.platform.core.service.IscTableCopyServiceImpl");
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className != null) {
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
        // Unknown names, and null since no null key is stored, end here, with the requested name
        // filling the %s slot of the localized message.
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "isc-api-servicehelper", new Object[0]), serviceName));
    }
}
