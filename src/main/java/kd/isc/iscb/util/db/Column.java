package kd.isc.iscb.util.db;

import java.math.BigDecimal;
import java.sql.Types;

import kd.isc.iscb.util.dt.D;

/**
 * A column of a database table: its name, quoted for SQL, and its SQL type.
 */
public class Column {
    private final String name;
    private final int sqlType;

    public Column(String name, int sqlType) {
        this.name = name;
        this.sqlType = sqlType;
    }


    public String getName() {
        return name;
    }

    public String getBinding() {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    public int getSqlType() {
        return sqlType;
    }

    /**
     * A value as the column's type takes it: numbers for numeric columns, a timestamp for date
     * and time columns, text otherwise.
     */
    public Object toSqlParam(Object value) {
        if (value == null) {
            return null;
        }
        switch (sqlType) {
            case Types.BIGINT:
                return D.l(value);
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return D.i(value);
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return new BigDecimal(value.toString().trim());
            case Types.BOOLEAN:
            case Types.BIT:
                return D.x(value);
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return D.t(value);
            default:
                return value.toString();
        }
    }
}
