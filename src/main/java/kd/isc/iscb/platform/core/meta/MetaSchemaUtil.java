package kd.isc.iscb.platform.core.meta;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Hash;

public class MetaSchemaUtil {

    /**
     * The id of a meta schema follows from its type, data source and full name, so the same
     * schema gets the same id wherever it is built.
     */
    public static long getHashId(MetaType type, long dataSourceId, String fullName) {
        String key = type.name() + '\n' + dataSourceId + '\n' + fullName;
        return Math.abs(Hash.mur64(key.getBytes(StandardCharsets.UTF_8)));
    }

    public static Object callService(String dsNumber, String service, Map<String, Object> params, String proxyUser) {
        return DataCopyOpenApi.callService(dsNumber, service, params, proxyUser);
    }

    /**
     * The service of the formal data source, called on the real one when it is given.
     */
    public static Object callService(String formalDataSource, String realDataSource, String service, Map<String, Object> params,
            String proxyUser) {
        return callService(realDataSource == null ? formalDataSource : realDataSource, service, params, proxyUser);
    }
}
