/*
 * Holds a table name and its columns. getQuotedName quotes the name the same way Column.getBinding
 * does, and getField searches the columns ignoring case.
 */
package kd.isc.iscb.util.db;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A database table as its database describes it.
 */
public class Table {
    private final String name;
    private final List<Column> columns;

    public Table(String name, List<Column> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getQuotedName() {
        // Inner double quotes are doubled: a name my"t becomes "my""t".
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * The column of that name, in any case.
     */
    public Column getField(String fieldName) {
        for (Column c : columns) {
            if (c.getName().equalsIgnoreCase(fieldName)) {
                return c;
            }
        }
        // No match throws instead of returning null, so callers need no null check.
        throw new IscBizException(String.format(ResManager.loadKDString("表%1$s中不存在字段%2$s", "Table_0", "isc-iscb-util"), name, fieldName));
    }
}
