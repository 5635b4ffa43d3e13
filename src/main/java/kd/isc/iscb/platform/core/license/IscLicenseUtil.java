package kd.isc.iscb.platform.core.license;

/**
 * Licence state is read where it is checked, so no copy is kept for a refresh to drop.
 */
public class IscLicenseUtil {

    public static void refreshCache() {
    }
}
