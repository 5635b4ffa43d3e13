package kd.isc.iscb.platform.core.license;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the licence checks done; a refresh makes the next check ask again.
 */
public class IscLicenseUtil {
    private static final Map<String, Boolean> CACHE = new ConcurrentHashMap<>();

    public static void refreshCache() {
        CACHE.clear();
    }
}
