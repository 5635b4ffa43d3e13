/*
 * Copies one stream to another in 8192-byte chunks until end of input and returns the byte count;
 * neither stream is closed.
 */
package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpDownloadFile {

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }
}
