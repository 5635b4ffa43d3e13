/*
 * Stand-in for the host platform's URL service: the full download URL of an attachment path, on
 * the address of the setting kd.bos.url.domain.
 */
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        String domain = System.getProperty("kd.bos.url.domain", "http://localhost:8080");
        return domain + "/attachment/download.do?path=" + URLEncoder.encode(path == null ? "" : path, StandardCharsets.UTF_8);
    }
}
