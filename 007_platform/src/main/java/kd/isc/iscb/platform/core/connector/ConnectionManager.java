package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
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
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Opens a stored connection config (isc_connection_config) through the factory of its type.
 */
public class ConnectionManager {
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
        ConnectionWrapper cn = getFactory(cfg.getString("type")).create(cfg);
        DataSourceResource.register(cn);
        return cn;
    }

    public static ConnectionFactory getFactory(String type) {
        String className = FACTORIES.get(type == null ? null : type.toUpperCase());
        if (className == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的连接类型：%s", "ConnectionManager_1", "isc-iscb-platform"), type));
        }
        return (ConnectionFactory) TypesContainer.getOrRegisterSingletonInstance(className);
    }

    public static Table getTable(ConnectionWrapper cn, String tableName) {
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接%s不是数据库连接。", "ConnectionManager_2", "isc-iscb-platform"),
                    cn.getConfig().getString("number")));
        }
        return ((JdbcConnectionWrapper) cn).getTable(tableName);
    }

    /**
     * Queries this host's entity: the required properties (an entry's as a nested map), the
     * filters joined by AND, sorted by the given fields.
     */
    @SuppressWarnings("unchecked")
    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
            List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        cn.ensureFluidControl();
        List<QFilter> filters = new ArrayList<>();
        for (Map<String, Object> item : filter == null ? new ArrayList<Map<String, Object>>() : filter) {
            String compare = D.s(item.get("filter_compare"));
            filters.add(new QFilter(D.s(item.get("filter_column")), compare == null ? "=" : compare, item.get("filter_value")));
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject obj : BusinessDataServiceHelper.load(entity, null, filters.toArray(new QFilter[0]))) {
            rows.add(select(obj, requires));
        }
        for (int i = orderBy == null ? -1 : orderBy.size() - 1; i >= 0; i--) {
            String field = orderBy.get(i).get("sort_field");
            int sign = "desc".equalsIgnoreCase(D.s(orderBy.get(i).get("sort_mode"))) ? -1 : 1;
            rows.sort((a, b) -> sign * compare(a.get(field), b.get(field)));
        }
        Iterator<Map<String, Object>> it = rows.iterator();
        return new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                return it.hasNext() ? it.next() : null;
            }

            @Override
            public void close() {
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> select(DynamicObject obj, Map<String, Object> requires) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            String name = e.getKey();
            IDataEntityProperty p = obj.getDataEntityType().getProperty(name);
            if (e.getValue() instanceof Map) {
                List<Map<String, Object>> entries = new ArrayList<>();
                for (DynamicObject entryRow : obj.getDynamicObjectCollection(name)) {
                    entries.add(select(entryRow, (Map<String, Object>) e.getValue()));
                }
                row.put(name, entries);
            } else if (p instanceof BasedataProp) {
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
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
