/*
 * Labels and values sit in parallel, indexed alike; name lookup scans the labels, and toMap and
 * DbUtil.calcBytes read both in label order.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One row of a result set: values by column label, found in any case.
 */
public class DataRow {
    private final List<String> fields;
    private final Object[] values;

    public DataRow(List<String> fields, Object[] values) {
        // The label list is copied so later caller changes cannot shift indexes, but the values
        // array is kept as given, so setValue writes into it.
        this.fields = new ArrayList<>(fields);
        this.values = values;
    }

    public int getFieldIndex(String name) {
        // Linear scan; with duplicate labels the first match wins, and no match gives -1.
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String name) {
        int i = getFieldIndex(name);
        // An unknown name yields null just like a null value; the cast is unchecked, so a wrong T
        // fails at the caller.
        return i < 0 ? null : (T) values[i];
    }

    public void setValue(int index, Object value) {
        values[index] = value;
    }

    /**
     * Keys are the column labels in lower case.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            // Labels that differ only in case collapse to one key, keeping the first position and
            // the later value.
            map.put(fields.get(i).toLowerCase(), values[i]);
        }
        return map;
    }
}
