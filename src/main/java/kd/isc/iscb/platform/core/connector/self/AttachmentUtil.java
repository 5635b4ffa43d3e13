/*
 * Reads the attachment-panel entries of one record from AttachmentServiceHelper and turns each
 * into a new map with the file name split into base name and extension.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentUtil {
    private static final String PANEL = "attachmentpanel";

    /**
     * The files on the record's attachment panel: name without extension, type (the extension),
     * srcUrl in the file service and srcAttachId.
     */
    public static List<Map<String, Object>> getAttachmentList(String entity, Object pk) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> att : AttachmentServiceHelper.getAttachments(entity, pk, PANEL)) {
            String fileName = (String) att.get("name");
            // The split is at the last dot, so "report.v2.pdf" gives name "report.v2" and type
            // "pdf". A name with no dot keeps the whole name, and its type is the empty string.
            int dot = fileName.lastIndexOf('.');
            Map<String, Object> file = new HashMap<>();
            file.put("name", dot < 0 ? fileName : fileName.substring(0, dot));
            file.put("type", dot < 0 ? "" : fileName.substring(dot + 1));
            file.put("srcUrl", att.get("url"));
            file.put("srcAttachId", att.get("id"));
            list.add(file);
        }
        return list;
    }
}
