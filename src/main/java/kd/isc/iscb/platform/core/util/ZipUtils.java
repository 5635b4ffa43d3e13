/*
 * Writes a list of files into one zip archive, flat, each entry named by the file's own name.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Zips the files, each under its own name, into zipDir/zipName.zip; returns the zip's path.
     */
    public static String compressFile(List<String> files, String zipDir, String zipName) throws IOException {
        File zip = new File(zipDir, zipName + ".zip");
        // Creates zipDir and any missing parents first.
        Files.createDirectories(zip.getParentFile().toPath());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String file : files) {
                // Only the bare file name is kept, so two files with the same name in different
                // folders give a duplicate entry, which ZipOutputStream rejects with a
                // ZipException.
                out.putNextEntry(new ZipEntry(new File(file).getName()));
                Files.copy(new File(file).toPath(), out);
                out.closeEntry();
            }
        }
        return zip.getPath();
    }
}
