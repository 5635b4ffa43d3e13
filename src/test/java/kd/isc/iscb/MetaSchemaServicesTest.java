/*
 * Tests the meta-schema query service and the resource export and import service against a fresh
 * in-memory H2 database per test. store builds that database and the record chain a query resolves
 * through: a JDBC connection config holding the URL, a data source linking to it, and a schema
 * naming T_ITEM in that source. Queries pass either a connection number with a table or entity
 * name, or a schema id; filter and sort build the maps the services read.
 */
package kd.isc.iscb;

import static kd.isc.Fixtures.save;
import static kd.isc.Fixtures.updateAt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.service.IscMetaSchemaService;
import kd.isc.iscb.service.IscResourceService;
import kd.isc.iscb.servicehelper.ServiceFactory;
import kd.isc.iscb.util.except.IscBizException;

class MetaSchemaServicesTest {
    static {
        System.setProperty("ISC_QUERY_SERVICE_MAX_TPS", "10");
    }

    private final IscMetaSchemaService meta = (IscMetaSchemaService) ServiceFactory.getService("IscMetaSchemaService");
    private final IscResourceService resources = (IscResourceService) ServiceFactory.getService("IscResourceService");
    private String tag;
    private String url;
    private DynamicObject schema;

    @BeforeEach
    void store() {
        // The nanoTime tag keeps record numbers and the database name distinct across tests, so
        // records of earlier tests cannot answer a lookup by number.
        tag = String.valueOf(System.nanoTime());
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after updateAt closes its
        // connection; without it H2 drops the database and the service would find no T_ITEM.
        url = "jdbc:h2:mem:q" + tag + ";DB_CLOSE_DELAY=-1";
        updateAt(url, "CREATE TABLE T_ITEM (ID INT, NAME VARCHAR(20), QTY INT, MADE DATE)");
        // Four rows with qty 5, 7, 9 and 2 and a NULL date for fig, which the quantity and date
        // filters below rely on.
        updateAt(url, "INSERT INTO T_ITEM VALUES (1, 'apple', 5, '2024-03-31'), (2, 'pear', 7, '2024-04-01'), (3, 'plum', 9, '2024-04-02'),"
                + " (4, 'fig', 2, NULL)");
        // attr3 holds the JDBC URL, and user sa with an empty newpwd matches the login updateAt
        // uses.
        DynamicObject cn = save("isc_connection_config", "number", "CN" + tag, "type", "JDBC", "attr3", url, "user", "sa", "newpwd", "");
        DynamicObject ds = save("isc_data_source", "number", "DS" + tag, "name", "库", "dblink", cn.getPkValue());
        // group links the schema to its data source, whose dblink leads to the connection.
        schema = save("isc_metadata_schema", "number", "S" + tag, "name", "物料", "group", ds.getPkValue(), "type", "Table",
                "full_name", "T_ITEM", "table_name", "T_ITEM");
    }

    private static Map<String, Object> filter(String column, String compare, Object value, Object... more) {
        Map<String, Object> f = new HashMap<>();
        f.put("filter_column", column);
        f.put("filter_compare", compare);
        f.put("filter_value", value);
        // more adds further keys in name/value pairs, such as filter_link and the bracket keys.
        for (int i = 0; i < more.length; i += 2) {
            f.put((String) more[i], more[i + 1]);
        }
        return f;
    }

    private static Map<String, String> sort(String field, String mode) {
        Map<String, String> s = new HashMap<>();
        s.put("sort_field", field);
        s.put("sort_mode", mode);
        return s;
    }

    private static List<Object> names(List<Map<String, Object>> rows) {
        // Rows are expected keyed by the lower-case name, though H2 names the column NAME.
        return rows.stream().map(r -> r.get("name")).collect(Collectors.toList());
    }

    @Test
    void tableQueriesSelectFilterAndSort() {
        // qty > 6 keeps pear (7) and plum (9); descending qty orders them plum, pear.
        assertEquals(Arrays.asList("plum", "pear"), names(meta.executeTableQuery("CN" + tag, "T_ITEM", "name, qty",
                Collections.singletonList(filter("qty", ">", 6)), Collections.singletonList(sort("qty", "desc")))));
        // Each filter_link joins a filter to the next, and the test expects a missing link to act
        // as AND: (name like p% AND id not in 3) OR (id in "4" AND name <> x). Apple fails both
        // groups, plum fails id not in 3, pear passes the first group and fig the second, so by id
        // the answer is pear, fig; with OR as the default all four rows would pass.
        List<Map<String, Object>> filters = Arrays.asList(
                filter("name", "like", "p%", "filter_left_bracket", "(", "filter_link", "AND"),
                filter("id", "not in", Arrays.asList(3), "filter_right_bracket", ")", "filter_link", "OR"),
                filter("id", "in", Arrays.asList("4")),
                filter("name", "<>", "x"));
        // The schema id alone resolves table and connection through the records store saved.
        assertEquals(Arrays.asList("pear", "fig"), names(meta.executeTableQuery((Long) schema.getPkValue(), "name", filters,
                Collections.singletonList(sort("id", "asc")))));
        // A lower-case table name, * and null filters and sorts are expected to give every row.
        assertEquals(4, meta.executeTableQuery("CN" + tag, "t_item", "*", null, null).size());
        assertEquals("apple", meta.executeTableQuery("CN" + tag, "T_ITEM", "name", Collections.singletonList(filter("id", "=", "1")), null).get(0).get("name"));
        // made >= 2024-04-01 drops apple (March 31) and fig, whose NULL date makes the comparison
        // not true.
        assertEquals(Arrays.asList("pear", "plum"), names(meta.executeTableQuery("CN" + tag, "T_ITEM", "name",
                Collections.singletonList(filter("made", ">=", "2024-04-01")), Collections.singletonList(sort("id", "asc")))));
    }

    @Test
    void tableQueryErrorsNameWhatIsMissing() {
        // A field list of only blanks and a comma counts as no field.
        assertEquals("必须指定查询字段", assertThrows(IscBizException.class, () -> meta.executeTableQuery("CN" + tag, "T_ITEM", " , ", null, null)).getMessage());
        assertEquals("根据编码【NO" + tag + "】无法找到连接配置", assertThrows(IscBizException.class,
                () -> meta.executeTableQuery("NO" + tag, "T_ITEM", "name", null, null)).getMessage());
        // The cases from here each break one link of the chain: an unknown schema id, a schema
        // without a data source, then a data source without a connection.
        assertEquals("根据id【1】找不到集成对象", assertThrows(IscBizException.class, () -> meta.executeTableQuery(1L, "name", null, null)).getMessage());
        DynamicObject noSource = save("isc_metadata_schema", "number", "N" + tag, "type", "Table", "table_name", "T_ITEM");
        assertEquals("集成对象的数据源为空", assertThrows(IscBizException.class,
                () -> meta.executeTableQuery((Long) noSource.getPkValue(), "name", null, null)).getMessage());
        DynamicObject bare = save("isc_data_source", "number", "B" + tag);
        DynamicObject noLink = save("isc_metadata_schema", "number", "L" + tag, "group", bare.getPkValue(), "type", "Table", "table_name", "T_ITEM");
        assertEquals("集成对象的数据源未配置连接配置", assertThrows(IscBizException.class,
                () -> meta.executeTableQuery((Long) noLink.getPkValue(), "name", null, null)).getMessage());

        // A 10-byte cap for this one call, cleared in finally so later queries and other tests run
        // without it.
        System.setProperty("ISC_QUERY_MAX_SIZE", "10");
        try {
            assertTrue(assertThrows(IscBizException.class, () -> meta.executeTableQuery("CN" + tag, "T_ITEM", "*", null, null))
                    .getMessage().startsWith("查询结果超过了“10”字节"));
        } finally {
            System.clearProperty("ISC_QUERY_MAX_SIZE");
        }
        // SYSTEM_RANGE(1, 10002) makes 10002 rows, two over the 10000-row cap the message names.
        updateAt(url, "CREATE TABLE T_BIG AS SELECT X AS ID FROM SYSTEM_RANGE(1, 10002)");
        assertTrue(assertThrows(IscBizException.class, () -> meta.executeSqlQuery("CN" + tag, "SELECT ID FROM T_BIG", null, null))
                .getMessage().startsWith("微服务查询的结果集行数最大为10000行"));
    }

    @Test
    void entityAndSqlQueriesAndMetaCalls() {
        // A SELF connection queries the platform's own entities instead of JDBC; the last entity
        // test shows a JDBC connection refused.
        DynamicObject self = save("isc_connection_config", "number", "SELF" + tag, "type", "SELF");
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", "DC" + tag);
        copy.getDynamicObjectCollection("field_mapping").addNew().set("src_field", "a");
        SaveServiceHelper.save(new DynamicObject[]{copy});
        // field_mapping.src_field selects a field of the entry; the result nests the entry rows as
        // a list of maps under field_mapping.
        List<Map<String, Object>> rows = meta.executeEntityQuery("SELF" + tag, "isc_data_copy", "number,field_mapping.src_field",
                Collections.singletonList(filter("number", "=", "DC" + tag)), null);
        assertEquals(Collections.singletonList(Collections.singletonMap("src_field", "a")), rows.get(0).get("field_mapping"));
        DynamicObject ds = save("isc_data_source", "number", "SD" + tag, "dblink", self.getPkValue());
        // An Entity schema names its entity in full_name, and its data source leads to the SELF
        // connection.
        DynamicObject entity = save("isc_metadata_schema", "number", "E" + tag, "group", ds.getPkValue(), "type", "Entity", "full_name", "isc_data_copy");
        assertEquals("DC" + tag, meta.executeEntityQuery((Long) entity.getPkValue(), "number",
                Collections.singletonList(filter("number", "=", "DC" + tag)), Collections.singletonList(sort("number", "desc"))).get(0).get("number"));

        // The value 9 is bound to the ? as an INTEGER, matching only plum.
        assertEquals(Collections.singletonList("plum"), names(meta.executeSqlQuery("CN" + tag, "SELECT name FROM T_ITEM WHERE qty = ?",
                Collections.singletonList(9), Collections.singletonList(java.sql.Types.INTEGER))));
        assertEquals("T_ITEM", ((Map<?, ?>) meta.syncMetaData("DS" + tag, "Table", "T_ITEM")).get("full_name"));
        assertEquals("svc", ((Map<?, ?>) meta.callService("DS" + tag, "svc", new HashMap<>(), "u")).get("service"));
        assertEquals("real", ((Map<?, ?>) meta.callServiceX("DS" + tag, "real", "svc", new HashMap<>(), "u")).get("connection"));
    }

    @Test
    void entityQueriesJoinFiltersByTheirLinksWithinBrackets() {
        save("isc_connection_config", "number", "SELF" + tag, "type", "SELF");
        save("isc_data_source", "number", "A" + tag, "name", "甲");
        save("isc_data_source", "number", "B" + tag, "name", "乙");
        // The first filter's OR joins it to the second, so both sources come back; ascending
        // number puts A before B.
        List<Map<String, Object>> either = Arrays.asList(filter("number", "=", "A" + tag, "filter_link", "OR"), filter("number", "=", "B" + tag));
        assertEquals(Arrays.asList("甲", "乙"), names(meta.executeEntityQuery("SELF" + tag, "isc_data_source", "number,name", either,
                Collections.singletonList(sort("number", "asc")))));
        // Brackets make this (A OR B) AND name = 乙, giving only 乙; read as A OR (B AND name = 乙)
        // it would give both.
        List<Map<String, Object>> bracketed = Arrays.asList(filter("number", "=", "A" + tag, "filter_link", "OR", "filter_left_bracket", "("),
                filter("number", "=", "B" + tag, "filter_right_bracket", ")"), filter("name", "=", "乙"));
        assertEquals(Collections.singletonList("乙"), names(meta.executeEntityQuery("SELF" + tag, "isc_data_source", "name", bracketed, null)));
        assertEquals("连接CN" + tag + "不是本系统实体的连接。", assertThrows(IscBizException.class,
                () -> meta.executeEntityQuery("CN" + tag, "isc_data_source", "name", either, null)).getMessage());
    }

    /**
     * A query that ends in the second it began visited in that second; one that crossed a second
     * is left out of the count.
     */
    @Test
    void queriesKeepToTheTpsLimit() {
        List<Long> seconds = new ArrayList<>();
        // 15 calls against a limit of 10: had all of them begun and ended in one second, that
        // second would count 15 and fail, so the service must push some into later seconds.
        for (int i = 0; i < 15; i++) {
            long start = System.currentTimeMillis() / 1000;
            meta.executeSqlQuery("CN" + tag, "SELECT 1", null, null);
            long end = System.currentTimeMillis() / 1000;
            if (start == end) {
                seconds.add(end);
            }
        }
        // Counts the kept queries per second; 10 in one second and 5 in the next passes, 11 in any
        // second fails.
        Map<Long, Long> perSecond = seconds.stream().collect(Collectors.groupingBy(s -> s, Collectors.counting()));
        assertTrue(perSecond.values().stream().allMatch(n -> n <= 10), perSecond.toString());
    }

    @Test
    void resourcesAreExportedWithTheirReferencesAndImported() {
        String dts = resources.exportResource("isc_metadata_schema", String.valueOf(schema.getPkValue()));
        String[] lines = dts.split("\n");
        // Three lines: the connection config, the data source flagged $isref, then the schema
        // itself, so referenced records come before the resource that uses them.
        assertEquals(3, lines.length);
        assertTrue(lines[0].contains("\"$entityname\":\"isc_connection_config\""));
        assertTrue(lines[1].contains("\"$entityname\":\"isc_data_source\"") && lines[1].contains("\"$isref\":true"));
        assertTrue(lines[lines.length - 1].contains("\"number\":\"S" + tag + "\""));
        // The multi-id export of the same single id is expected to give the same line count.
        assertEquals(lines.length, resources.exportResourceByMultiId("isc_metadata_schema",
                Collections.singletonList(String.valueOf(schema.getPkValue()))).split("\n").length);
        // 101 ids exceed the cap of 100 the message names.
        assertEquals("导出失败，导出的资源数量不能大于100", assertThrows(IscBizException.class,
                () -> resources.exportResourceByMultiId("isc_metadata_schema", Collections.nCopies(101, "1"))).getMessage());
        assertEquals("导出失败，原因：根据实体编码[isc_metadata_schema]没有查询id为[9]到集成资源",
                assertThrows(IscBizException.class, () -> resources.exportResource("isc_metadata_schema", "9")).getMessage());

        String renamed = dts.replace("\"name\":\"物料\"", "\"name\":\"新物料\"");
        // With false the stored name is expected to stay; with true the import overwrites the
        // existing record.
        resources.importResourceWithPattern(renamed, false);
        assertEquals("物料", BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "isc_metadata_schema").getString("name"));
        resources.importResourceWithPattern(renamed, true);
        assertEquals("新物料", BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "isc_metadata_schema").getString("name"));
        List<Map<String, Object>> response = resources.importResourceWithResponse(dts);
        // One response entry per exported line, each expected to succeed.
        assertEquals(Arrays.asList(true, true, true), response.stream().map(r -> r.get("success")).collect(Collectors.toList()));

        // Imports under a context with user 0; the assertion checks that the import leaves this
        // very context object current.
        RequestContext system = new RequestContext("0", "isc_account", "isc_tenant");
        RequestContextCreator.restoreForMQ(system);
        try {
            // A new number and a primary key of 77 plus the tag's last six digits make this import
            // create a new record instead of updating the schema.
            resources.importResource(dts.replace("\"name\":\"物料\"", "\"name\":\"零号\"").replace("S" + tag, "Z" + tag)
                    .replace(String.valueOf(schema.getPkValue()), "77" + tag.substring(tag.length() - 6)));
            assertSame(system, RequestContext.get());
        } finally {
            // Restores a context with user 1, the stub's default user, so later tests do not run
            // as user 0.
            RequestContextCreator.restoreForMQ(new RequestContext("1", "isc_account", "isc_tenant"));
        }
        // The new record is read back by the id written into the text.
        assertEquals("零号", BusinessDataServiceHelper.loadSingle("77" + tag.substring(tag.length() - 6), "isc_metadata_schema").getString("name"));
    }
}
