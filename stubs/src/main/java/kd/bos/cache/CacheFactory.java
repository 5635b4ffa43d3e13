/*
 * Stand-in for the host platform's cache factory: its temp-file cache keeps a file under
 * target/tempfiles and answers a URL it can be read back from.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    public static class TempFileCache {
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            try {
                Path file = Paths.get("target", "tempfiles", UUID.randomUUID().toString(), name).toAbsolutePath();
                Files.createDirectories(file.getParent());
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
