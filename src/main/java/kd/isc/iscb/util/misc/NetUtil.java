/*
 * Reads a whole stream into a UTF-8 string and closes the stream, even on failure.
 */
package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class NetUtil {

    public static String readText(InputStream in) {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // read returns -1 only at the end; a 0 return just loops again.
            for (int n = input.read(buf); n >= 0; n = input.read(buf)) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The IOException is rethrown unchecked with the cause kept.
            throw new UncheckedIOException(e);
        }
    }
}
