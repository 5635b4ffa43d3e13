/*
 * Stand-in for the host platform's attachment panel: files uploaded to a bill not yet saved wait
 * here and are stored when the bill is saved.
 */
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

public class AttachmentPanel extends Control {
    private final String formId;
    private final List<UploadListener> listeners = new ArrayList<>();
    private final Map<String, byte[]> pending = new LinkedHashMap<>();
    private Object pk;

    public AttachmentPanel(String key, String formId, Object pk) {
        super(key);
        this.formId = formId;
        this.pk = pk;
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> list = pk == null ? new ArrayList<>() : AttachmentServiceHelper.getAttachments(formId, pk, getKey());
        for (Map.Entry<String, byte[]> e : pending.entrySet()) {
            Map<String, Object> att = new LinkedHashMap<>();
            att.put("name", e.getKey());
            att.put("size", (long) e.getValue().length);
            list.add(att);
        }
        return list;
    }

    public void upload(String name, byte[] content) {
        pending.put(name, content);
        if (pk != null) {
            save(pk);
        }
        for (UploadListener l : listeners) {
            l.afterUpload(new UploadEvent(this));
        }
    }

    public void save(Object billPk) {
        this.pk = billPk;
        for (Map.Entry<String, byte[]> e : pending.entrySet()) {
            AttachmentServiceHelper.upload(formId, billPk, getKey(), e.getKey(), new ByteArrayInputStream(e.getValue()));
        }
        pending.clear();
    }
}
