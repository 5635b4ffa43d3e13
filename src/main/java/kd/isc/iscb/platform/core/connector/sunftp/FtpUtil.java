package kd.isc.iscb.platform.core.connector.sunftp;

import java.math.BigDecimal;

import kd.isc.iscb.util.dt.D;

public class FtpUtil {
    private static final long MB = 1024 * 1024;
    private static final long DEFAULT_MAX_MB = 100;

    /**
     * The most bytes a file may have: the configured size in MB, 100 MB when none is set.
     */
    public static long getMaxFileSize(String maxSizeInMb) {
        String size = D.s(maxSizeInMb);
        return size == null ? DEFAULT_MAX_MB * MB : new BigDecimal(size).multiply(BigDecimal.valueOf(MB)).longValue();
    }
}
