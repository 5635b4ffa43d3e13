/*
 * Builds one comparison of a SQL WHERE clause from a filter item. The operator is checked against
 * a fixed list and written into the text. The value is bound through a "?" placeholder, and its
 * parameter and SQL type go into two parallel lists.
 */
package kd.isc.iscb.platform.core.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
    private static final List<String> COMPARES = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like", "not like");

    /**
     * Appends the compare of one filter item on its column, the value as a parameter; "is null"
     * and "is not null" take no value.
     */
    public static void filterCompareHandle(StringBuilder where, List<Object> values, Map<String, Object> item, Column field,
            Object value, List<Integer> types) {
        String compare = D.s(item.get("filter_compare"));
        // A missing operator defaults to "=". Lower-casing lets "LIKE" or "Is Null" match the
        // list.
        compare = compare == null ? "=" : compare.toLowerCase();
        if ("is null".equals(compare) || "is not null".equals(compare)) {
            where.append(' ').append(compare);
            return;
        }
        // Only listed operators are appended, so other operator text never enters the SQL.
        if (!COMPARES.contains(compare)) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的比较符：%s", "CommonUtil_0", "isc-iscb-platform"), compare));
        }
        where.append(' ').append(compare).append(" ?");
        // values and types each grow by one per "?", which keeps their positions aligned with the
        // placeholders.
        values.add(field.toSqlParam(value));
        types.add(field.getSqlType());
    }
}
