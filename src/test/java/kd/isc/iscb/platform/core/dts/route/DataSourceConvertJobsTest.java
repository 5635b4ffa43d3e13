/*
 * Runs the data-source conversion bill through its two jobs and reads the results straight from
 * its tables. DtsFileResourceParseJob reads the bill's attached .dts files into entry rows, file
 * rows and a data-source mapping row. DataSourceConvertJob then converts each entry in the chosen
 * mode, writing an entry state and new content and updating the bill's progress, state and remark.
 * In copy or cover mode nothing is converted until mapDataSource gives the mapping row a target.
 * The last test starts the same chain through DtsFileResourceUtil.startConvertResource and waits
 * for its background jobs.
 */
package kd.isc.iscb.platform.core.dts.route;

import static kd.isc.Fixtures.attach;
import static kd.isc.Fixtures.dts;
import static kd.isc.Fixtures.rows;
import static kd.isc.Fixtures.runJob;
import static kd.isc.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.Fixtures;
import kd.isc.ServiceLookupTest;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Json;

class DataSourceConvertJobsTest {
    private DynamicObject source;
    private DynamicObject target;
    private DynamicObject schemaA;
    private DynamicObject schemaB;
    private String tag;

    /**
     * Fresh records per test: two data sources and two Table schemas grouped under the source,
     * numbered with a new tag so they differ from earlier runs.
     */
    @BeforeEach
    void store() {
        tag = String.valueOf(System.nanoTime());
        source = save("isc_data_source", "number", "SRC" + tag, "name", "源");
        target = save("isc_data_source", "number", "TAR" + tag, "name", "目标");
        schemaA = save("isc_metadata_schema", "number", "A" + tag, "name", "A", "group", source.getPkValue(), "type", "Table", "full_name", "T_A");
        schemaB = save("isc_metadata_schema", "number", "B" + tag, "name", "B", "group", source.getPkValue(), "type", "Table", "full_name", "T_B");
    }

    /**
     * Attaches three files: the two schemas, a copy of the source data source with its $isref flag
     * turned true, and the plain source. It then runs the parse job to completion.
     */
    private DynamicObject parsedBill(String mode) throws Exception {
        DynamicObject bill = save("isc_source_convert", "billno", "B" + tag, "mode", mode, "state", "READY", "progress", "PARSING");
        attach(bill, "schemas.dts", dts(schemaA, schemaB));
        // The replace only matches the flag when it is written as "$isref":false with no spaces.
        String refOnly = dts(source).replace("\"$isref\":false", "\"$isref\":true");
        attach(bill, "refs.dts", refOnly);
        attach(bill, "sources.dts", dts(source));
        runJob(new DtsFileResourceParseJob((Long) bill.getPkValue(), "解析"));
        return bill;
    }

    private static Map<String, Object> header(DynamicObject bill) {
        // Header columns of the bill's own row in T_ISCB_DTS_SRC_CONVERT.
        return rows("SELECT fprogress, fstate, fremark FROM T_ISCB_DTS_SRC_CONVERT WHERE fid = ?", bill.getPkValue()).get(0);
    }

    private static List<Map<String, Object>> entries(DynamicObject bill) {
        // Ordered by fseq; after parsing, index 0 is the data source and 1 and 2 are schemas A and
        // B.
        return rows("SELECT * FROM T_ISCB_DTS_CONV_RRS2 WHERE fid = ? ORDER BY fseq", bill.getPkValue());
    }

    /**
     * Points the first data_source_entry row at the target data source by pk and number; without
     * it a copy marks every entry OMITTED and a cover is canceled.
     */
    private void mapDataSource(DynamicObject bill) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "isc_source_convert");
        DynamicObject row = stored.getDynamicObjectCollection("data_source_entry").get(0);
        row.set("tar_pk", String.valueOf(target.getPkValue()));
        row.set("tar_number", target.getString("number"));
        SaveServiceHelper.save(new DynamicObject[]{stored});
    }

    /**
     * The job takes its bill id, mode and optional resetInfo as one JSON string.
     */
    private static DataSourceConvertJob convertJob(DynamicObject bill, String mode, Map<String, Object> resetInfo) {
        Map<String, Object> param = new HashMap<>();
        param.put("id", bill.getPkValue());
        param.put("mode", mode);
        param.put("resetInfo", resetInfo);
        return new DataSourceConvertJob(Json.toString(param), "转换");
    }

    @Test
    void parseStoresEachResourceOnceAndIgnoresReferenceOnlyFiles() throws Exception {
        DynamicObject bill = parsedBill("copy");
        // Three entries even though the remark below counts only schemas.dts as valid; refs.dts
        // and sources.dts are listed as ignored.
        assertEquals(Arrays.asList("isc_data_source", "isc_metadata_schema", "isc_metadata_schema"),
                entries(bill).stream().map(r -> r.get("ftype")).collect(java.util.stream.Collectors.toList()));
        assertEquals(3, rows("SELECT * FROM T_ISCB_DTS_CONV_RES_FILE WHERE fid = ?", bill.getPkValue()).size());
        assertEquals("SRC" + tag, rows("SELECT fsrc_number FROM T_ISCB_DTS_DS_MAPPING WHERE fid = ?", bill.getPkValue()).get(0).get("fsrc_number"));
        Map<String, Object> header = header(bill);
        assertEquals("PARSED", header.get("fprogress"));
        assertEquals("READY", header.get("fstate"));
        assertEquals("解析3个文件，有效文件：1个，忽略文件：2个。忽略原因：文件类型为非主资源文件类型。忽略的文件是：refs.dts,sources.dts", header.get("fremark"));

        // Parsing again leaves the entry, file and mapping counts unchanged, so a rerun adds no
        // duplicates.
        runJob(new DtsFileResourceParseJob((Long) bill.getPkValue(), "解析"));
        assertEquals(3, entries(bill).size());
        assertEquals(3, rows("SELECT * FROM T_ISCB_DTS_CONV_RES_FILE WHERE fid = ?", bill.getPkValue()).size());
        assertEquals(1, rows("SELECT * FROM T_ISCB_DTS_DS_MAPPING WHERE fid = ?", bill.getPkValue()).size());
    }

    @Test
    void convertMarksEachEntryAndTheBill() throws Exception {
        DynamicObject bill = parsedBill("copy");
        mapDataSource(bill);
        DataSourceConvertJob job = convertJob(bill, "copy", null);
        JobInfo info = runJob(job);
        assertEquals("COMPLETED", info.getState());
        List<Map<String, Object>> entries = entries(bill);
        assertEquals(Arrays.asList("SUCCESS", "SUCCESS", "SUCCESS"), entries.stream().map(r -> r.get("fstate")).collect(java.util.stream.Collectors.toList()));
        // The data source entry takes the target's pk. Schema A's new pk is the hash of Table,
        // target pk and T_A, its number is kept, and its content follows the new group.
        assertEquals(String.valueOf(target.getPkValue()), entries.get(0).get("fnew_res_pk"));
        assertEquals(String.valueOf(MetaSchemaUtil.getHashId(MetaType.Table, (Long) target.getPkValue(), "T_A")), entries.get(1).get("fnew_res_pk"));
        assertEquals("A" + tag, entries.get(1).get("fnew_number"));
        assertTrue(((String) entries.get(1).get("fnew_content")).contains("\"group_id\":" + target.getPkValue()));
        Map<String, Object> header = header(bill);
        assertEquals("CONVERTED", header.get("fprogress"));
        assertEquals("SUCCESS", header.get("fstate"));
        assertEquals("总计处理：3，成功：3，忽略：0；失败：0", header.get("fremark"));
        // The job summary and the live progress description report the same counts in two
        // wordings.
        assertEquals("总共3个资源，转换成功3个，忽略0个，失败0个", job.getJobSummary());
        assertEquals("总计处理：3，成功：3，忽略：0；失败：0", job.getRealtimeProgress().getDescription());

        // A second bill left without a mapping marks all three entries OMITTED.
        DynamicObject unmapped = parsedBill("copy");
        runJob(convertJob(unmapped, "copy", null));
        assertEquals(Arrays.asList("OMITTED", "OMITTED", "OMITTED"), entries(unmapped).stream().map(r -> r.get("fstate")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void failedEntryKeepsItsStackTraceAndFailsTheBill() throws Exception {
        DynamicObject bill = parsedBill("cover");
        mapDataSource(bill);
        Map<String, Object> broken = entries(bill).get(1);
        // Changing the schema type to Bogus makes entry 1 fail with an IllegalArgumentException,
        // whose stack trace is stored on the entry.
        Fixtures.update("UPDATE T_ISCB_DTS_CONV_RRS2 SET fcontent = REPLACE(fcontent, '\"Table\"', '\"Bogus\"') WHERE fentryid = ?", broken.get("fentryid"));
        assertEquals("FAILED", runJob(convertJob(bill, "cover", null)).getState());
        Map<String, Object> entry = entries(bill).get(1);
        assertEquals("FAILED", entry.get("fstate"));
        assertTrue(((String) entry.get("fstack_trace")).contains("IllegalArgumentException"));
        assertEquals("FAILED", header(bill).get("fstate"));

        // On a rerun the summary still counts 3 resources but only 1 success and 1 failure; after
        // the content is restored, a third run reports all 3 successful.
        DataSourceConvertJob again = convertJob(bill, "cover", null);
        runJob(again);
        assertEquals("总共3个资源，转换成功1个，忽略0个，失败1个", again.getJobSummary());
        Fixtures.update("UPDATE T_ISCB_DTS_CONV_RRS2 SET fcontent = REPLACE(fcontent, '\"Bogus\"', '\"Table\"') WHERE fentryid = ?", broken.get("fentryid"));
        runJob(convertJob(bill, "cover", null));
        assertEquals("总计处理：3，成功：3，忽略：0；失败：0", header(bill).get("fremark"));
    }

    @Test
    void coverWithoutMappingIsCanceledAndCancelPausesTheJob() throws Exception {
        DynamicObject bill = parsedBill("cover");
        // Cover mode with no mapping ends with a message and leaves the bill PAUSED and CANCELED.
        JobInfo info = runJob(convertJob(bill, "cover", null));
        assertEquals("未配置数据源映射关系，无需转换。", info.getMessage());
        assertEquals("PAUSED", header(bill).get("fprogress"));
        assertEquals("CANCELED", header(bill).get("fstate"));

        DynamicObject running = parsedBill("copy");
        DataSourceConvertJob job = convertJob(running, "copy", null);
        // The job is registered and cancelled before it runs, so run throws a RuntimeException;
        // leave sits in finally so the registration is removed even when the assertion fails.
        SignalManager.enter(job.getId());
        SignalManager.cancel(job.getId());
        try {
            assertThrows(RuntimeException.class, job::run);
        } finally {
            SignalManager.leave(job.getId());
        }
        assertEquals("PAUSED", header(running).get("fprogress"));
        assertEquals("CANCELED", header(running).get("fstate"));
    }

    @Test
    void resetTraceRewritesTraceFields() throws Exception {
        DynamicObject bill = parsedBill("reset_trace");
        Map<String, Object> reset = new HashMap<>();
        reset.put("isv", "isv1");
        // source_trace is given explicitly here, so it is written rather than cleared.
        reset.put("source_trace", "T1");
        runJob(convertJob(bill, "reset_trace", reset));
        Map<String, Object> content = Json.toObject((String) entries(bill).get(2).get("fnew_content"));
        assertEquals("isv1", content.get("isv"));
        assertEquals("T1", content.get("source_trace"));
        // Entry 2 is schema B; the reset keeps its original id.
        assertEquals(schemaB.getPkValue(), content.get("id"));
    }

    @Test
    void startConvertResourceMakesAConvertedBill() throws Exception {
        String util = "kd.isc.iscb.platform.core.dts.route.DtsFileResourceUtil";
        String ids = "[" + schemaA.getPkValue() + "," + schemaB.getPkValue() + "]";
        String mapping = "{\"SRC" + tag + "\":\"TAR" + tag + "\"}";
        // The arguments are the entity type, a JSON array of resource ids, a map from source to
        // target data-source number, and options; success prints "null".
        assertEquals("null", ServiceLookupTest.host("call", util, "startConvertResource", "\"isc_metadata_schema\"", ids, mapping, "{\"mode\":\"copy\"}"));
        // Loads the bill with billstatus Z; the billno filter matches any number.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("isc_source_convert", new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("billno", "like", "%"), new kd.bos.orm.query.QFilter("billstatus", "=", "Z")});
        // Waits, with no time limit, until the job engine lists no job owned by the bill.
        while (!kd.isc.iscb.platform.core.job.JobEngine.getJobsWithOwnerId((Long) bill.getPkValue()).isEmpty()) {
            Thread.sleep(20);
        }
        assertEquals("CONVERTED", header(bill).get("fprogress"));
        assertEquals(3, entries(bill).size());

        assertEquals("null", ServiceLookupTest.host("call", util, "startConvertResource", "\"isc_metadata_schema\"", ids, "{}",
                "{\"mode\":\"reset_trace\",\"resetInfo\":{\"isv\":\"isv1\"}}"));
        // The reset bill is taken to be the one with the largest fid.
        long reset = (Long) rows("SELECT fid FROM T_ISCB_DTS_SRC_CONVERT ORDER BY fid DESC").get(0).get("fid");
        while (!kd.isc.iscb.platform.core.job.JobEngine.getJobsWithOwnerId(reset).isEmpty()) {
            Thread.sleep(20);
        }
        List<Map<String, Object>> resetRows = rows("SELECT fstate, fnew_content FROM T_ISCB_DTS_CONV_RRS2 WHERE fid = ?", reset);
        assertEquals("SUCCESS", resetRows.get(0).get("fstate"));
        assertEquals("isv1", Json.<Map<String, Object>>toObject((String) resetRows.get(0).get("fnew_content")).get("isv"));

        // Both error calls below must leave the bill count unchanged: one passes a data source id
        // as a schema id, the other a target number NONE that matches no data source.
        int bills = rows("SELECT fid FROM T_ISCB_DTS_SRC_CONVERT").size();
        assertEquals("error: 参数entityType或resourceId错误，未查询到类型为isc_metadata_schema的数据",
                ServiceLookupTest.host("call", util, "startConvertResource", "\"isc_metadata_schema\"", "[" + source.getPkValue() + "]", mapping, "{\"mode\":\"copy\"}"));
        assertTrue(ServiceLookupTest.host("call", util, "startConvertResource", "\"isc_metadata_schema\"", ids, "{\"SRC" + tag + "\":\"NONE\"}", "{\"mode\":\"copy\"}")
                .startsWith("error: 目标数据源编码配置不正确，未找到编码为【NONE】的数据源"));
        assertEquals(bills, rows("SELECT fid FROM T_ISCB_DTS_SRC_CONVERT").size());
    }
}
