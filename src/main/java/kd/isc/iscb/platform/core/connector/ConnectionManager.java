/*
 * Turns stored connection configs into open connections through one singleton factory per type,
 * and serves tables for JDBC connections. For a SELF connection, query loads the entity's records
 * in full and projects them to maps. The filter rows become a token list that a recursive-descent
 * parser (or, then and, then term) folds into a single QFilter. The projected rows are then sorted
 * in memory and returned through a reader.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Opens a stored connection config (isc_connection_config) through the factory of its type.
 */
public class ConnectionManager {
    /**
     * Keys are upper-case type names. Values are class names that are instantiated on first use by
     * getFactory.
     */
    private static final Map<String, String> FACTORIES = new HashMap<>();

    static {
        FACTORIES.put("IMAP", "kd.isc.iscb.platform.core.connector.email.ImapConnectionFactory");
        FACTORIES.put("POP3", "kd.isc.iscb.platform.core.connector.email.Pop3ConnectionFactory");
        FACTORIES.put("SMTP", "kd.isc.iscb.platform.core.connector.email.SmtpConnectionFactory");
        FACTORIES.put("JDBC", "kd.isc.iscb.platform.core.connector.jdbc.JdbcConnectionFactory");
        FACTORIES.put("SELF", "kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory");
    }

    public static ConnectionWrapper getConnection(long id) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_connection_config");
        if (cfg == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据id【%s】找不到连接配置", "ConnectionManager_0", "isc-iscb-platform"), id));
        }
        // The config's type picks the factory, and the new connection is registered with
        // DataSourceResource before it is returned.
        ConnectionWrapper cn = getFactory(cfg.getString("type")).create(cfg);
        DataSourceResource.register(cn);
        return cn;
    }

    public static ConnectionFactory getFactory(String type) {
        // The type is upper-cased before lookup, so "jdbc" finds JDBC. A null type matches no
        // entry and falls into the exception below.
        String className = FACTORIES.get(type == null ? null : type.toUpperCase());
        if (className == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的连接类型：%s", "ConnectionManager_1", "isc-iscb-platform"), type));
        }
        // TypesContainer keeps one instance per class name, so every connection of a type shares
        // one factory.
        return (ConnectionFactory) TypesContainer.getOrRegisterSingletonInstance(className);
    }

    public static Table getTable(ConnectionWrapper cn, String tableName) {
        // Only JDBC connections can describe a table; any other type fails, naming the config
        // number.
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接%s不是数据库连接。", "ConnectionManager_2", "isc-iscb-platform"),
                    cn.getConfig().getString("number")));
        }
        return ((JdbcConnectionWrapper) cn).getTable(tableName);
    }

    /**
     * Queries this host's entity on a SELF connection: the required properties (an entry's as a
     * nested map), the filters joined by their links (AND binds first) within their brackets,
     * sorted by the given fields.
     */
    @SuppressWarnings("unchecked")
    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
            List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        if (!(cn.getFactory() instanceof SelfConnectionFactory)) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接%s不是本系统实体的连接。", "ConnectionManager_3", "isc-iscb-platform"),
                    cn.getConfig().getString("number")));
        }
        // Waits on the connection's flow control before anything is loaded.
        cn.ensureFluidControl();
        Deque<Object> tokens = new ArrayDeque<>();
        // Each filter row becomes a condition wrapped in its brackets. Only rows after the first
        // are joined to the one before, so the link of the last row is never read. For example, A
        // with "(", OR, then B with ")", AND, then C gives ( A OR B ) AND C.
        for (int i = 0; filter != null && i < filter.size(); i++) {
            Map<String, Object> item = filter.get(i);
            addBrackets(tokens, item.get("filter_left_bracket"), "(");
            String compare = D.s(item.get("filter_compare"));
            // A row without a comparison operator compares with "=".
            tokens.add(new QFilter(D.s(item.get("filter_column")), compare == null ? "=" : compare, item.get("filter_value")));
            addBrackets(tokens, item.get("filter_right_bracket"), ")");
            if (i < filter.size() - 1) {
                // Any link other than "OR", including none, joins with AND.
                tokens.add("OR".equals(item.get("filter_link")) ? "OR" : "AND");
            }
        }
        // No filter rows means no filter at all. Otherwise the parser consumes tokens, and
        // anything left over, such as an extra ")", means the brackets do not match.
        QFilter[] filters = tokens.isEmpty() ? new QFilter[0] : new QFilter[]{or(tokens)};
        if (!tokens.isEmpty()) {
            throw unbalanced();
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every matching record is loaded into memory before sorting; the reader below only walks
        // this list.
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, null, filters)) {
            rows.add(select(obj, requires));
        }
        // The sort fields are applied from last to first. List.sort is stable, so the first field
        // ends up as the main key and later fields break ties.
        for (int i = orderBy == null ? -1 : orderBy.size() - 1; i >= 0; i--) {
            String field = orderBy.get(i).get("sort_field");
            // Only "desc", in any case, reverses the order; any other mode, or none, sorts
            // ascending.
            int sign = "desc".equalsIgnoreCase(D.s(orderBy.get(i).get("sort_mode"))) ? -1 : 1;
            rows.sort((a, b) -> sign * compare(a.get(field), b.get(field)));
        }
        Iterator<Map<String, Object>> it = rows.iterator();
        return new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                // Returns null once the rows run out. close has nothing to release because the
                // rows are already in memory.
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public void close() {
            }
        };
    }

    /**
     * Adds one bracket token for each occurrence of that bracket character, so "((" opens two
     * groups; other characters are ignored.
     */
    private static void addBrackets(Deque<Object> tokens, Object value, String bracket) {
        String s = D.s(value);
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) == bracket.charAt(0)) {
                tokens.add(bracket);
            }
        }
    }

    /**
     * OR binds loosest, so the AND chains are parsed first and then joined with or.
     */
    private static QFilter or(Deque<Object> tokens) {
        QFilter f = and(tokens);
        while ("OR".equals(tokens.peek())) {
            tokens.poll();
            f = f.or(and(tokens));
        }
        return f;
    }

    /**
     * Joins terms with AND as long as the next token is "AND".
     */
    private static QFilter and(Deque<Object> tokens) {
        QFilter f = term(tokens);
        while ("AND".equals(tokens.peek())) {
            tokens.poll();
            f = f.and(term(tokens));
        }
        return f;
    }

    /**
     * A term is either a single condition or a bracketed group. Anything else, such as an operator
     * where a condition belongs or running out of tokens, is reported as unbalanced.
     */
    private static QFilter term(Deque<Object> tokens) {
        Object token = tokens.poll();
        if (token instanceof QFilter) {
            return (QFilter) token;
        }
        QFilter f = "(".equals(token) ? or(tokens) : null;
        if (f == null || !")".equals(tokens.poll())) {
            throw unbalanced();
        }
        return f;
    }

    private static IscBizException unbalanced() {
        return new IscBizException(ResManager.loadKDString("过滤条件的括号不匹配。", "ConnectionManager_4", "isc-iscb-platform"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(DynamicObject obj, Map<String, Object> requires) {
        // A LinkedHashMap keeps the properties in the order the requires map gives them.
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            String name = e.getKey();
            IDataEntityProperty p = obj.getDataEntityType().getProperty(name);
            // A map value means the property is an entry. Each entry row is projected with that
            // nested map, so the result holds a list of maps.
            if (e.getValue() instanceof Map) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(name)) {
                    entries.add(select(entryRow, (Map<String, Object>) e.getValue()));
                }
                row.put(name, entries);
            } else if (p instanceof BasedataProp) {
                // For a basedata property the referenced id is returned, not the referenced
                // object.
                row.put(name, obj.get(((BasedataProp) p).getRefIdPropName()));
            } else {
                row.put(name, obj.get(name));
            }
        }
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value in ascending order, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        // Values of the same Comparable class compare natively. Mixed classes compare as text, so
        // Integer 10 sorts before Long 9 because "10" is less than "9".
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
