/*
 * Stand-in for the host platform's entry grid: its row click and data packing listeners, and the
 * operation column its metadata gives.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageListeners = new ArrayList<>();
    private final List<String> operations;
    private final List<List<OperationColItem>> rowOperations = new ArrayList<>();

    public EntryGrid(String key, List<String> operations) {
        super(key);
        this.operations = operations;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageListeners.add(listener);
    }

    public void click(int row) {
        for (RowClickEventListener l : rowClickListeners) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /**
     * Packs the operation column of each row, letting the listeners lock its items.
     */
    public void pack(int rows) {
        rowOperations.clear();
        for (int i = 0; i < rows && !operations.isEmpty(); i++) {
            List<OperationColItem> items = new ArrayList<>();
            for (String op : operations) {
                items.add(new OperationColItem(op));
            }
            for (Consumer<PackageDataEvent> l : packageListeners) {
                l.accept(new PackageDataEvent(new OperationColumn(getKey() + "_opcol"), items));
            }
            rowOperations.add(items);
        }
    }

    /**
     * Whether the operation of the operation column cannot be clicked on the row: its item is
     * locked, or the grid has no such row.
     */
    public boolean isLocked(int row, String operationKey) {
        return operations.contains(operationKey) && (row >= rowOperations.size() || rowOperations.get(row).stream().anyMatch(i -> i.isLocked(operationKey)));
    }

    public List<List<OperationColItem>> getRowOperations() {
        return rowOperations;
    }
}
