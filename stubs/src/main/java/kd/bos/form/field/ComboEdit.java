/*
 * Stand-in for the host platform's combo field control.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    /**
     * Only keeps the list here, whereas the platform's control also sends the items to the form
     * shown on the client.
     */
    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
