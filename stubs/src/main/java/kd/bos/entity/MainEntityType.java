/*
 * Stand-in for the host platform's main entity type, read from metadata/<entity>.json: its
 * caption and, for a form, the form's settings (plug-ins, operations) as the file gives them.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntryType {
    private final String caption;
    private final Map<String, Object> form;

    public MainEntityType(String name, String table, DynamicProperty primaryKey, String caption, Map<String, Object> form) {
        super(name, table, primaryKey);
        this.caption = caption;
        this.form = form;
    }

    public String getCaption() {
        return caption;
    }

    public Map<String, Object> getForm() {
        return form;
    }
}
