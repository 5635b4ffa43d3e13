/*
 * Serves metadata-schema queries for the integration service, either through an entity query on a
 * connection or by building parameterized SQL against a table's columns. Callers pick the
 * connection by its config number, or by a metadata schema id that leads to a data source and then
 * to its connection id. Every query entry point first calls SimpleFC.visitByKey under the key
 * whose limit the static block sets. Table filters, sorts and selected fields are mapped through
 * the table's column bindings. Each row read counts toward a byte limit and a row limit, so
 * results stay bounded. Sync and service calls are passed straight through to their platform
 * helpers.
 */
package kd.isc.iscb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.service.IscMetaSchemaService;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.SimpleFC;

public class IscMetaSchemaServiceImpl implements IscMetaSchemaService {

	/**
	 * Key that holds the query rate limit, both as the JVM system property that sets it and as the
	 * SimpleFC key.
	 */
	private static final String TPS_KEY = "ISC_QUERY_SERVICE_MAX_TPS";

	static {
		// Runs once when the class loads, so a change to the system property takes effect only
		// after a restart; when the property is absent the limit is 32.
		int maxTps = D.i(System.getProperty(TPS_KEY, "32"));
		SimpleFC.setMaxTpsByKey(TPS_KEY, maxTps);
	}

	@Override
	public Object syncMetaData(String dsNumber, String metaType, String fullName) {
		return DataCopyOpenApi.syncMetaData(dsNumber, metaType, fullName);
	}

	@Override
	public Object callService(String dsNumber, String service, Map<String, Object> params, String proxy_user) {
		return MetaSchemaUtil.callService(dsNumber, service, params, proxy_user);
	}

	@Override
	public Object callServiceX(String formalDataSource, String realDataSource, String service, Map<String, Object> params,
			String proxy_user) {
		// Passes both the formal and the real data source through to the platform helper
		// unchanged.
		return MetaSchemaUtil.callService(formalDataSource, realDataSource, service, params, proxy_user);
	}

	@Override
	public List<Map<String, Object>> executeEntityQuery(String cn_number, String entity, String requireStr,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		// Counts this call under the shared rate-limit key before any lookup or connection work is
		// done.
		SimpleFC.visitByKey(TPS_KEY);
		long dbLink = queryConnIdByNumber(cn_number);
		return innerExecuteEntityQuery(dbLink, entity, requireStr, filter, orderBy);
	}

	@Override
	public List<Map<String, Object>> executeEntityQuery(long metaSchemaId, String requires, List<Map<String, Object>> filter,
			List<Map<String, String>> orderBy) {
		SimpleFC.visitByKey(TPS_KEY);
		// getMeta and getDbLink throw IscBizException when the schema, its data source or its
		// connection is missing, so no connection is opened in those cases.
		DynamicObject meta = getMeta(metaSchemaId);
		long dbLink = getDbLink(meta);
		// The entity query uses the schema's full_name, while the table query below uses its
		// table_name.
		String entity = D.s(meta.get("full_name"));
		return innerExecuteEntityQuery(dbLink, entity, requires, filter, orderBy);
	}

	@Override
	public List<Map<String, Object>> executeTableQuery(String cn_number, String tableName, String requireStr,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		SimpleFC.visitByKey(TPS_KEY);
		long dbLink = queryConnIdByNumber(cn_number);
		return innerExecuteTableQuery(dbLink, tableName, requireStr, filter, orderBy);
	}

	@Override
	public List<Map<String, Object>> executeTableQuery(long metaSchemaId, String requires, List<Map<String, Object>> filter,
			List<Map<String, String>> orderBy) {
		SimpleFC.visitByKey(TPS_KEY);
		DynamicObject meta = getMeta(metaSchemaId);
		long dbLink = getDbLink(meta);
		String tableName = D.s(meta.get("table_name"));
		return innerExecuteTableQuery(dbLink, tableName, requires, filter, orderBy);
	}

	@Override
	public List<Map<String, Object>> executeSqlQuery(String cn_number, String sql,
			List<Object> values, List<Integer> types) {
		SimpleFC.visitByKey(TPS_KEY);
		long dbLink = queryConnIdByNumber(cn_number);
		// The connection is closed by try-with-resources after the rows have been copied into the
		// list, so no reader is returned to the caller.
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
			return innerQueryList(sql, values, types, cn);
		}
	}

	private List<Map<String, Object>> innerExecuteEntityQuery(long dbLink, String entity, String requireStr,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		// Built before the connection is opened, so a missing field list fails without taking a
		// connection.
		Map<String, Object> requires = buildRequireMap(requireStr);

		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
			ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, entity, requires, filter, orderBy);
			try {
				return toList(reader);
			} finally {
				// The reader is closed in the finally block before the try-with-resources closes
				// the connection, even when the size check throws part way through.
				DbUtil.close(reader);
			}
		}
	}

	private List<Map<String, Object>> innerQueryList(String sql, List<Object> values, List<Integer> types,
			ConnectionWrapper cn) {
		// Null values or types become empty lists, so a SQL text with no placeholders can be run
		// with both left null.
		ObjectReader<DataRow> reader = cn.executeQuery(sql, values == null ? Collections.emptyList() : values,
				types == null ? Collections.emptyList() : types);
		try {
			return dataRowsToList(reader);
		} finally {
			DbUtil.close(reader);
		}
	}

	private List<Map<String, Object>> innerExecuteTableQuery(long dbLink, String tableName, String requireStr,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink);) {
			Table schema = ConnectionManager.getTable(cn, tableName);

			List<Integer> types = new ArrayList<>();
			List<Object> values = new ArrayList<>();
			// createWhere is the only step that adds to types and values, and it does so in the
			// same order as the ? placeholders it writes; the select and order-by parts add no
			// parameters.
			String where = createWhere(schema, filter, types, values);
			String sort = createOrderBy(schema, orderBy);
			String select = createSelect(schema, requireStr);
			String sql = prepareQuerySQL(schema.getQuotedName(), select, where, sort);
			return innerQueryList(sql, values, types, cn);
		}
	}

	private String createSelect(Table schema, String requireStr) {
		StringBuilder select = new StringBuilder();
		if (requireStr != null) {
			// Each comma-separated name other than "*" is mapped to its column binding; for
			// example "id,name" becomes the binding of id, then ", ", then the binding of name.
			for (String selector : requireStr.split(",")) {
				String name = D.s(selector);
				// Parts for which D.s returns null are skipped, such as the empty piece between
				// two commas.
				if (name == null) {
					continue;
				}
				if (select.length() > 0) {
					select.append(", ");
				}
				select.append("*".equals(name) ? name : schema.getField(name).getBinding());
			}
		}
		// Throws when requireStr is null or none of its parts produced a field, so the SQL always
		// has a select list.
		if (select.length() == 0) {
			throw new IscBizException(
					ResManager.loadKDString("必须指定查询字段", "IscMetaSchemaServiceImpl_3", "isc-api-msservice", new Object[0]));
		}
		return select.toString();
	}

	private DynamicObject getMeta(long metaSchemaId) {
		DynamicObject meta = MetaDataSchema.get(metaSchemaId);
		if (meta == null) {
			String info = String.format(ResManager.loadKDString("根据id【%s】找不到集成对象",
					"IscMetaSchemaServiceImpl_0", "isc-api-msservice", new Object[0]), metaSchemaId);
			throw new IscBizException(info);
		}
		return meta;
	}

	private long getDbLink(DynamicObject meta) {
		// A group id of 0 means the schema has no data source, and a data source with a db link of
		// 0 has no connection; both cases throw.
		long groupId = D.l(meta.getLong("group_id"));
		if (groupId == 0) {
			throw new IscBizException(
					ResManager.loadKDString("集成对象的数据源为空", "IscMetaSchemaServiceImpl_1", "isc-api-msservice", new Object[0]));
		}
		DataSource dataSource = DataSource.get(groupId);
		long dbLink = dataSource.getDbLink();
		if (dbLink == 0) {
			throw new IscBizException(ResManager.loadKDString("集成对象的数据源未配置连接配置",
					"IscMetaSchemaServiceImpl_2", "isc-api-msservice", new Object[0]));
		}
		return dbLink;
	}

	private String createOrderBy(Table schema, List<Map<String, String>> orderBy) {
		StringBuilder sort = new StringBuilder();
		if (!CollectionUtils.isEmpty(orderBy)) {
			for (Map<String, String> item : orderBy) {
				if (sort.length() > 0) {
					sort.append(", ");
				}
				String sortField = item.get("sort_field");
				String sortMode = item.get("sort_mode");
				Column field = schema.getField(sortField);
				sort.append(field.getBinding());
				// Only "desc", in any letter case, sorts descending; null, "asc" or any other
				// value sorts ascending, so [{sort_field:a, sort_mode:DESC}, {sort_field:b}] gives
				// "binding-of-a desc, binding-of-b asc".
				sort.append(' ').append("desc".equalsIgnoreCase(D.s(sortMode)) ? "desc" : "asc");
			}
		}
		return sort.toString();
	}

	private String createWhere(Table schema, List<Map<String, Object>> filter, List<Integer> types, List<Object> values) {
		StringBuilder where = new StringBuilder();
		if (!CollectionUtils.isEmpty(filter)) {
			for (int i = 0; i < filter.size(); i++) {
				Map<String, Object> item = filter.get(i);
				appendFilterItem(schema, types, values, where, item);

				// Each item's filter_link joins it to the next item, so the last item's link is
				// ignored; only the exact text "OR" gives OR, and any other value gives AND.
				if (i < filter.size() - 1) {
					where.append("OR".equals(item.get("filter_link")) ? " OR " : " AND ");
				}
			}
		}
		return where.toString();
	}

	private void appendFilterItem(Table schema, List<Integer> types, List<Object> values, StringBuilder where,
			Map<String, Object> item) {
		where.append(brackets(item.get("filter_left_bracket"), '('));

		Column field = getColumn(schema, item);
		where.append(field.getBinding());

		// A List value always becomes an in or not in clause with one placeholder per element; any
		// other value is left to CommonUtil.filterCompareHandle.
		Object value = item.get("filter_value");
		if (value instanceof List) {
			handleListTypeParam(where, values, field, (List<?>) value, types,
					D.s(item.get("filter_compare")));
		} else {
			CommonUtil.filterCompareHandle(where, values, item, field, value, types);
		}

		where.append(brackets(item.get("filter_right_bracket"), ')'));
	}

	/**
	 * Keeps only the copies of the given bracket character, so "((x" with '(' gives "((", and null
	 * or a value with no brackets gives "".
	 */
	private String brackets(Object value, char bracket) {
		String s = trim(value);
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == bracket) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String trim(Object value) {
		String s = D.s(value);
		if (s == null) {
			return "";
		}
		return s;
	}

	private Column getColumn(Table schema, Map<String, Object> item) {
		String filterColumn = D.s(item.get("filter_column"));
		return schema.getField(filterColumn);
	}

	private void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list,
			List<Integer> types, String filter_compare) {
		// Any filter_compare other than "not in", in any letter case, gives in; for example a list
		// of three values gives " in (?,?,?)" and adds three types and values in that same order,
		// while an empty list gives " in ()".
		String com = "not in".equalsIgnoreCase(filter_compare) ? "not in" : "in";

		filter.append(' ').append(com).append(" (");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				filter.append(',');
			}
			filter.append('?');
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}
		filter.append(')');
	}

	/**
	 * Leaves out the where and order by clauses when they are empty; for example select "a", table
	 * "t", no filter and sort "a asc" give "select a from t order by a asc".
	 */
	private String prepareQuerySQL(String table, String select, String where, String sort) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(select).append(" from ").append(table);
		if (where.length() > 0){
			sb.append(" where ").append(where);
		}
		if (sort.length() > 0){
			sb.append(" order by ").append(sort);
		}
		return sb.toString();
	}

	private List<Map<String, Object>> toList(ObjectReader<Map<String, Object>> reader) {
		List<Map<String, Object>> list = new ArrayList<>();
		int totalBytes = 0;
		for (Map<String, Object> item = reader.read(); item != null; item = reader.read()) {
			// The size of each item is added before the check and before the item is added, so the
			// row that crosses the byte limit is never kept.
			totalBytes += DbUtil.getObjectSize(item);

			check(totalBytes, list.size());

			list.add(item);
		}
		return list;
	}

	private Map<String, Object> buildRequireMap(String requireStr) {
		if (requireStr == null) {
			throw new IscBizException(
					ResManager.loadKDString("必须指定查询字段", "IscMetaSchemaServiceImpl_3", "isc-api-msservice", new Object[0]));
		}
		String[] selectors = requireStr.split(",");
		// A string made only of commas, such as ",,", splits into an empty array and is rejected
		// here.
		if (selectors.length == 0) {
			throw new IscBizException(
					ResManager.loadKDString("必须指定查询字段", "IscMetaSchemaServiceImpl_3", "isc-api-msservice", new Object[0]));
		}

		// A TreeMap keeps the requested properties in key order, whatever order they were given
		// in.
		Map<String, Object> requires = new TreeMap<>();
		for (String selector : selectors) {
			String prop = D.s(selector);
			if (prop != null) {
				innerAddProp(requires, prop);
			}
		}
		return requires;
	}

	private void innerAddProp(Map<String, Object> requires, String prop) {
		// A plain name maps to 1, while a dotted path such as "entry.name" is split on dots and
		// handed to SQLUtil.addEntryProperty.
		if (prop.indexOf('.') < 0) {
			requires.put(prop, 1);
		} else {
			String[] path = prop.split("\\.");
			SQLUtil.addEntryProperty(requires, path);
		}
	}

	private List<Map<String, Object>> dataRowsToList(ObjectReader<DataRow> reader) {
		List<Map<String, Object>> list = new ArrayList<>();
		int totalBytes = 0;
		for (DataRow item = reader.read(); item != null; item = reader.read()) {
			totalBytes += DbUtil.calcBytes(item);

			// listSize is the count before this row is added, so rows are kept while the list
			// holds 0 to 10000 items, and the next row, with 10001 already held, throws.
			check(totalBytes, list.size());

			list.add(item.toMap());
		}
		return list;
	}

	private void check(long totalBytes, int listSize) {
		int maxSize = QueryList.getResultSetMaxSize();
		// The limit is read from QueryList for each row, and it is compared with the running total
		// of bytes for the whole result, not with the size of one row.
		if (totalBytes > maxSize) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"查询结果超过了“%s”字节，此措施是为了限制查询结果集的大小以降低系统OOM的风险。建议解决办法：调整业务实现为分批处理避免一次查询太多数据，或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 提高上限。",
					"IscMetaSchemaServiceImpl_5", "isc-api-msservice", new Object[0]), maxSize));
		}
		if (listSize > 10000) {
			throw new IscBizException(ResManager.loadKDString(
					"微服务查询的结果集行数最大为10000行，此措施是为了限制查询结果集的大小以降低系统OOM的风险。建议解决办法：调整业务实现为调整过滤条件或分批处理避免一次查询太多数据。",
					"IscMetaSchemaServiceImpl_6", "isc-api-msservice", new Object[0]));
		}
	}

	private long queryConnIdByNumber(String cn_number) {
		DynamicObject connection = ConnectionConfig.getByNumber(cn_number);
		if (connection == null) {
			String info = String.format(ResManager.loadKDString("根据编码【%s】无法找到连接配置",
					"IscMetaSchemaServiceImpl_7","isc-api-msservice",new Object[0]),cn_number);
			throw new IscBizException(info);
		}
		// Returns the id of the connection config that has this number; an unknown number throws
		// instead of returning 0.
		return D.l(connection.get("id"));
	}

}
