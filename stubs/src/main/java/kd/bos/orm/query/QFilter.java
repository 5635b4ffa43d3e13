/*
 * Stand-in for the host platform's query filter: one condition on a property (its ref-id name for
 * basedata), or two filters joined by AND / OR, turned into SQL on the entity's table.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;

public class QFilter {
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=", "like", "not like");

    private final String property;
    private final String cp;
    private final Object value;
    private final QFilter[] nest;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.nest = null;
    }

    private QFilter(QFilter left, String link, QFilter right) {
        this.property = null;
        this.cp = link;
        this.value = null;
        this.nest = new QFilter[]{left, right};
    }

    public QFilter and(QFilter other) {
        return new QFilter(this, "AND", other);
    }

    public QFilter or(QFilter other) {
        return new QFilter(this, "OR", other);
    }

    public String toSql(EntryType type, List<Object> params) {
        if (nest != null) {
            return "(" + nest[0].toSql(type, params) + ") " + cp + " (" + nest[1].toSql(type, params) + ")";
        }
        String column = column(type);
        if ("in".equals(cp) || "not in".equals(cp)) {
            List<Object> list = toList(value);
            if (list.isEmpty()) {
                return "in".equals(cp) ? "1 = 0" : "1 = 1";
            }
            params.addAll(list);
            return column + " " + cp.toUpperCase() + " (" + String.join(",", Collections.nCopies(list.size(), "?")) + ")";
        }
        if (value == null) {
            return column + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
        }
        if (!OPS.contains(cp)) {
            throw new IllegalArgumentException("unknown compare " + cp);
        }
        params.add(value);
        return column + " " + cp.toUpperCase() + " ?";
    }

    /**
     * Only a top-level property name, or the ref-id name of a basedata property, maps to a column
     * in this stub, and anything else throws. The platform's QFilter also accepts dotted paths,
     * such as a field of a basedata or of an entry.
     */
    private String column(EntryType type) {
        for (Object p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.getName().equals(property) || dp instanceof BasedataProp && ((BasedataProp) dp).getRefIdPropName().equals(property)) {
                return dp.getAlias();
            }
        }
        throw new IllegalArgumentException("entity " + type.getName() + " has no property " + property);
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
