/*
 * Stand-in for the host platform's file service: files kept under a folder of this machine, the
 * setting kd.bos.file.root (default target/files), by their relative path.
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    public static Path root() {
        return Paths.get(System.getProperty("kd.bos.file.root", "target/files"));
    }

    private static Path resolve(String path) {
        return root().resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(resolve(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String upload(String path, InputStream in) {
        try (InputStream input = in) {
            Path target = resolve(path);
            Files.createDirectories(target.getParent());
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
            return path;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
