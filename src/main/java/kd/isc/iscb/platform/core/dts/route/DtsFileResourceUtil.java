/*
 * Loads a chosen set of resource records, exports them as DTS lines and records them as one
 * conversion batch, then updates that batch's state as later steps run. startConvertResource saves
 * the batch bill first. parse then loads the records, turns each one into a JSON line and inserts
 * rows into three entry tables, using per-batch key sets to skip duplicates. If anything fails,
 * the batch row and its entry rows are deleted and the error is rethrown; on success a
 * DataSourceConvertJob is submitted with the batch id and the config options. The set* methods are
 * the state changes that later steps apply to the main row or to one entry row.
 */
package kd.isc.iscb.platform.core.dts.route;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DtsFileResourceUtil {

    /**
     * Main batch table; every entry row written here stores this table's fid in its own FID
     * column.
     */
    private static final String TABLE_HEADER = "T_ISCB_DTS_SRC_CONVERT";

    /**
     * Changes only fstate, so fprogress still shows the last stage the batch reached.
     */
    static void setFailed(long id) {
        String sql = "UPDATE " + TABLE_HEADER + " SET fstate=? WHERE fid=?";
        List<Object> values = Arrays.asList("FAILED", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * Sends the remark through StringUtil.trim with a limit of 255 and resets the batch to
     * PARSED/READY, using its own connection that is closed in finally.
     */
    static void setParsed(long id, String remark) {
        String sql = "UPDATE " + TABLE_HEADER + " SET " +
                "fprogress='PARSED',fstate='READY', fremark=? " +
                "WHERE fid=?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, Arrays.asList(StringUtil.trim(remark, 255), id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    static void setConverting(long id) {
        String sql = "UPDATE " + TABLE_HEADER + " SET fprogress=? WHERE fid=?";
        List<Object> values = Arrays.asList("CONVERTING", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * The format arguments are reordered to match the placeholders (total, success, omitted,
     * failed). For example, success 8, failed 1, omitted 2, total 11 gives a remark showing 11, 8,
     * 2, 1. fstate becomes SUCCESS even when failed is above zero.
     */
    static void setConverted(long id, int success, int failed, int omitted, int total) {
        String sql = "UPDATE " + TABLE_HEADER + " SET fprogress=?,fstate=?,fremark=? WHERE fid=?";
        String s = ResManager.loadKDString("总计处理：%1$s，成功：%2$s，忽略：%3$s；失败：%4$s", "DtsFileResourceUtil_5", "isc-iscb-ds-convert");
        String remark = String.format(s, total, success, omitted, failed);
        List<Object> values = Arrays.asList("CONVERTED", "SUCCESS", remark, id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * A cancel sets progress to PAUSED and state to CANCELED in a single update.
     */
    static void setCanceled(long id) {
        String sql = "UPDATE " + TABLE_HEADER + " SET fprogress=?,fstate=? WHERE fid=?";
        List<Object> values = Arrays.asList("PAUSED", "CANCELED", id);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * The caller names the entry table. The row is found by fentryid, and the error passed through
     * StringUtil.toString is stored as the stack trace next to the new state.
     */
    static void setEntryState(String table, long entryId, String state, Throwable err) {
        String sql = "UPDATE " + table + " SET fstate=?, fstack_trace = ? WHERE fentryid=?";
        List<Object> values = Arrays.asList(state, StringUtil.toString(err), entryId);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * Records where the converted resource ended up: its new name, number and primary key, plus
     * the converted content.
     */
    static void setEntrySuccess(String table, long entryId, String newName, String newNumber, String newId, String data) {
        String sql = "UPDATE " + table + " SET fstate='SUCCESS', fnew_name = ?, fnew_number=?, fnew_res_pk=?, fnew_content=? WHERE fentryid=?";
        List<Object> values = Arrays.asList(newName, newNumber, newId, data, entryId);
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);

        executeSql(sql, values, types);
    }

    static void setEntryOmitted(String table, long entryId) {
        String sql = "UPDATE " + table + " SET fstate='OMITTED' WHERE fentryid=?";
        List<Object> values = Collections.singletonList(entryId);
        List<Integer> types = Collections.singletonList(Types.BIGINT);

        executeSql(sql, values, types);
    }

    /**
     * Runs one statement on a fresh ISCB connection and closes it in finally. It returns true only
     * when exactly one row changed, so a delete that removes zero or several rows returns false;
     * no caller in this class uses the result.
     */
    private static boolean executeSql(String sql, List<Object> values, List<Integer> types) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeUpdate(cn, sql, values, types) == 1;
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * A name stored as a language map gives only its zh_CN value, so a map without that key falls
     * back to the "(无)" text, just as a plain null name does.
     */
    static String getResName(Map<String, Object> data) {
        //name在DTS文件中可能为多语言对象，格式形如：{"zh_CN": "中文字段", "zh_TW": "繁體字段"}
        Object value = data.get("name");
        String s;
        if (value instanceof Map) {
            s = D.s(((Map) value).get("zh_CN"));
        } else {
            s = D.s(value);
        }
        String none = ResManager.loadKDString("(无)", "DtsFileResourceUtil_4", "isc-iscb-ds-convert");
        return s == null ? none : s;
    }

    static String getNumber(Map<String, Object> data) {
        String none = ResManager.loadKDString("(无)", "DtsFileResourceUtil_4", "isc-iscb-ds-convert");
        String number = D.s(data.get("number"));
        return number == null ? none : number;
    }

    /**
     * Chooses which timestamp goes into FRES_TIME: created_time for isc_apic_permission and
     * modifytime for every other entity.
     */
    static String getTimeField(String entity) {
        String field;
        if ("isc_apic_permission".equals(entity)) {
            field = "created_time";
        } else {
            field = "modifytime";
        }
        return field;
    }

    /**
     * The bill is saved before parsing so its primary key can be used as FID on every entry row
     * and in the cleanup below.
     */
    public static void startConvertResource(String entityType, List<Object> resourceId, Map<String, String> mapping, Map<String, Object> config) {
        //创建主表行信息
        DynamicObject convert = saveConvertBill(config);
        try {
            //解析资源数据
            parse(entityType, resourceId, mapping, convert);
        } catch (Throwable e) {
            //出错时删除本批记录
            String sql = "delete from t_iscb_dts_src_convert where fid=?";
            List<Integer> types = Collections.singletonList(Types.BIGINT);
            List<Object> values = Collections.singletonList(convert.getPkValue());

            executeSql(sql, values, types);
            // These are the three entry tables that parse writes, so a failed parse leaves none of
            // this batch's rows behind.
            for (String entry : new String[]{"T_ISCB_DTS_CONV_RRS2", "T_ISCB_DTS_CONV_RES_FILE", "T_ISCB_DTS_DS_MAPPING"}) {
                executeSql("delete from " + entry + " where fid=?", values, types);
            }

            // Rethrowing skips the job submission, so no conversion job runs for a batch that was
            // deleted.
            throw e;
        }

        //资源解析完成后，提交后台转换任务
        Map<String, Object> paramMap = new HashMap<>(2);
        // The job gets the batch id and four config options; any option missing from config is
        // stored as null.
        paramMap.put("id", convert.getPkValue());
        paramMap.put("mode", config.get("mode"));
        paramMap.put("suffix", config.get("suffix"));
        paramMap.put("resetInfo", config.get("resetInfo"));
        paramMap.put("autoSuffix", config.get("autoSuffix"));

        String s = ResManager.loadKDString("资源转换，批号：%s", "DtsFileResourceUtil_3", "isc-iscb-ds-convert");
        DataSourceConvertJob job = new DataSourceConvertJob(Json.toString(paramMap), String.format(s, convert.getString("billno")));
        JobEngine.submit(job);
    }

    /**
     * 保存一条资源转换单据记录
     *
     * @return 保存好的单据动态实体
     */
    private static DynamicObject saveConvertBill(Map<String, Object> config) {
        // The bill number is a 32-bit murmur hash of a random UUID. The bill starts as
        // READY/PARSED before any entry rows exist.
        DynamicObject convert = BusinessDataServiceHelper.newDynamicObject("isc_source_convert");
        convert.set("billno", Hash.mur32(UUID.randomUUID().toString()));
        convert.set("mode", config.get("mode"));
        convert.set("state", "READY");
        convert.set("progress", "PARSED");
        convert.set("billstatus", 'Z');
        SaveServiceHelper.save(new DynamicObject[]{convert});

        return convert;
    }

    /**
     * 根据迁移资源范围解析资源数据
     */
    private static void parse(String entityType, List<Object> resourceId, Map<String, String> mapping,
                              DynamicObject convert) {
        //根据实体类型及资源id获取资源动态实体
        DynamicObject[] objects = BusinessDataServiceHelper.load(resourceId.toArray(), MetadataServiceHelper.getDataEntityType(entityType));
        if (objects.length == 0) {
            String s = ResManager.loadKDString("参数entityType或resourceId错误，未查询到类型为%s的数据", "DtsFileResourceUtil_2", "isc-iscb-ds-convert");
            throw new IscBizException(String.format(s, entityType));
        }

        //将加载的动态实体转为dts字符串，逐行保存到库中
        String[] jsons = dynamicObjectToDts(objects);
        // Each set removes duplicates within its own entry table. An entry's seq is the set size
        // right after its key is added, so the rows in each table are numbered 1, 2, 3… in the
        // order they are first seen.
        HashSet<String> ref_imported = new HashSet<>(256);
        HashSet<Long> ds_imported = new HashSet<>(4);
        HashSet<String> res_file_imported = new HashSet<>(128);

        // All resource-file rows in the batch share one file id and one file name made from the
        // current millisecond time, the bill number and ".dts".
        long fileid = IDService.get().genLongId();
        String filename = System.currentTimeMillis() + "_" + convert.getString("billno") + ".dts";
        for (String json : jsons) {
            Map<String, Object> data = Json.toObject(json);
            if (data == null) {
                continue;
            }
            String entity = D.s(data.get("$entityname"));
            Object resPk = data.get("id");

            //将资源数据保存到普通引用资源分录表中
            if (ref_imported.add(generateKey(entity, resPk))) {
                saveRefResource(json, data, entity, ref_imported.size(), convert.getPkValue());
            }

            //将资源及引用资源保存到资源文件分录表中
            if (res_file_imported.add(generateKey(D.s(fileid), resPk))) {
                saveResFile(data, new Pair<>(D.s(fileid), filename), entity, res_file_imported.size(), convert.getPkValue());
            }

            //将数据源资源保存到数据源映射分录表中
            if ("isc_data_source".equals(entity) && ds_imported.add(D.l(resPk))) {
                saveDataSourceEntries(data, ds_imported.size(), convert.getPkValue(), mapping);
            }
        }
    }

    /**
     * 生成以资源id和实体模型为唯一值的key(String)，用于标识转换数据，防止重复导入
     *
     * @param entity 实体编码
     * @param resPk  资源id
     * @return 资源id与实体模型组合成的key，格式如：id@实体编码
     */
    private static String generateKey(String entity, Object resPk) {
        // For example, resPk 123 and entity isc_data_source give "123@isc_data_source".
        return resPk + "@" + entity;
    }

    /**
     * 保存到普通引用资源
     */
    private static void saveRefResource(String json, Map<String, Object> data, String entity, int seq, Object convertPk) {
        //实体编码、资源数据、资源id、资源创建或最后修改时间(看实体中相关字段定义而定)、资源名称、资源编码
        long entryId = IDService.get().genLongId();
        // The full JSON line is stored as the content so that the conversion step can work from it
        // later; the entry starts as READY.
        String name = getResName(data);
        String number = getNumber(data);
        String resPk = D.s(data.get("id"));
        Timestamp resTime = D.t(data.get(getTimeField(entity)));

        String sql = "INSERT INTO T_ISCB_DTS_CONV_RRS2(FID,FENTRYID, FSEQ, FTYPE,FSTATE,FNAME,FNUMBER,FRES_PK,FRES_TIME,FCONTENT) " +
                "VALUES(?,?,?,   ?,?,?,  ?,?,  ?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.TIMESTAMP, Types.VARCHAR);
        List<Object> values = Arrays.asList(convertPk, entryId, seq,
                entity, "READY", name, number, resPk,
                resTime, json);

        executeSql(sql, values, types);
    }

    /**
     * The Pair carries the file id in A and the file name in B, which are written to FFILEID and
     * FFILE. FIS_NEED is always the string "true".
     */
    private static void saveResFile(Map<String, Object> data, Pair<String, String> file, String entity, int seq, Object convertPk) {
        //实体编码、资源id、isref属性、文件名、文件id
        long entryId = IDService.get().genLongId();
        String resPk = D.s(data.get("id"));
        String isref = D.s(data.get("$isref"));

        String sql = "INSERT INTO T_ISCB_DTS_CONV_RES_FILE(FID, FENTRYID, FSEQ," +
                "FTYPE, FRES_PK, FISREF," +
                "FFILE, FFILEID, FIS_NEED) " +
                "VALUES(?,?,?,  ?,?,?,  ?,?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(convertPk, entryId, seq,
                entity, resPk, isref,
                file.getB(), file.getA(), "true");

        executeSql(sql, values, types);
    }

    /**
     * The mapping is looked up by the source number, which may be the "(无)" fallback. A mapped
     * number that has no matching data source throws, and startConvertResource then deletes the
     * whole batch. An unmapped source is still written, with empty target name, number and key.
     */
    private static void saveDataSourceEntries(Map<String, Object> data, int seq, Object convertPk, Map<String, String> mapping) {
        String srcName = getResName(data);
        String srcNumber = getNumber(data);
        String srcResPk = D.s(data.get("id"));

        String tarNumber = mapping.get(srcNumber);
        String tarName = "";
        String tarResPk = "";
        if (tarNumber != null) {
            QFilter qFilter = new QFilter("number", "=", tarNumber);
            DynamicObject tarDatasource = BusinessDataServiceHelper.loadSingle("isc_data_source", new QFilter[]{qFilter});
            if (tarDatasource == null) {
                String s = ResManager.loadKDString("目标数据源编码配置不正确，未找到编码为【%s】的数据源，请检查待切换数据源的编码参数", "DtsFileResourceUtil_1", "isc-iscb-ds-convert");
                throw new IscBizException(String.format(s, tarNumber));
            }
            tarName = tarDatasource.getString("name");
            tarResPk = D.s(tarDatasource.getPkValue());
        } else {
            tarNumber = "";
        }

        long entryId = IDService.get().genLongId();

        String sql = "INSERT INTO T_ISCB_DTS_DS_MAPPING(FID,FENTRYID, FSEQ," +
                "FSRC_NAME,FSRC_NUMBER,FSRC_PK, " +
                "FTAR_NAME,FTAR_NUMBER,FTAR_PK)  VALUES(?,?,?,   ?,?,?,   ?,?,?) ";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(convertPk, entryId, seq,
                srcName, srcNumber, srcResPk,
                tarName, tarNumber, tarResPk);

        executeSql(sql, values, types);
    }

    /**
     * 资源动态实体数组转DTS脚本
     *
     * @param objects 资源动态实体数组
     * @return DTS脚本
     */
    private static String[] dynamicObjectToDts(DynamicObject[] objects) {
        // Exports the records into memory, decodes them as UTF-8 and splits the text into lines,
        // one JSON record per line. String.split drops trailing empty strings, so a final newline
        // adds no empty element. Any failure is wrapped in IscBizException together with its
        // cascaded message.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ExportDynamicObject.export(output, objects, true);
            String content = output.toString("utf-8");

            return content.split("\\n");
        } catch (Exception e) {
            String s = ResManager.loadKDString("导出失败，原因：%s", "DtsFileResourceUtil_0", "isc-iscb-ds-convert");
            throw new IscBizException(String.format(s, StringUtil.getCascadeMessage(e)), e);
        }
    }
}
