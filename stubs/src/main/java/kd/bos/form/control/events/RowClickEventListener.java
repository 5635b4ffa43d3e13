/*
 * Stand-in for the host platform's row click listener.
 */
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent e);
}
