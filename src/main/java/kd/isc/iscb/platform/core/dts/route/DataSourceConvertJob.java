/*
 * Converts the resources parsed for one conversion record by rewriting their keys through a route
 * mapping. The constructor reads the record id, mode, suffix, autoSuffix and resetInfo from a JSON
 * parameter. In modes other than reset_trace, run first loads the record's data-source pairs into
 * routeMapping. It then loads the entries in fseq order, adding routes for entries that already
 * succeeded. Each entry that has not succeeded or been omitted is converted by the handler that
 * ResourceRouteFactory picks. The success, failed and omitted counters and the current entry text
 * are updated during the loop and read by the progress and summary methods.
 */
package kd.isc.iscb.platform.core.dts.route;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dts.replica.ConvertMode;
import kd.isc.iscb.platform.core.dts.replica.ConvertResult;
import kd.isc.iscb.platform.core.dts.replica.ResourceRoute;
import kd.isc.iscb.platform.core.dts.replica.ResourceRouteFactory;
import kd.isc.iscb.platform.core.dts.replica.RouteMapping;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;

public class DataSourceConvertJob implements Job {
    /**
     * Shared factory returned by getFactory; it rebuilds jobs of this type through restore.
     */
    public static final JobFactory FACTORY = new DataSourceConvertJobFactory();
    private String title;
    private long id;
    private final String mode, suffix;
    private final boolean autoSuffix;
    private final Map<String, Object> resetInfo;
    /**
     * total is the number of loaded entries; run updates the three counters, and the progress and
     * summary methods show them.
     */
    private int total = 0;
    private AtomicInteger success = new AtomicInteger(0);
    private AtomicInteger failed = new AtomicInteger(0);
    private AtomicInteger omitted = new AtomicInteger(0);
    /**
     * Holds old-to-new primary-key routes: data-source pairs from the mapping table plus entries
     * converted in earlier runs. Every handler gets this same instance.
     */
    private RouteMapping routeMapping = new RouteMapping();
    /**
     * Names the entry being converted, for refreshProgress.
     */
    private String current;

    /**
     * mode must name a ConvertMode constant, because run passes it to ConvertMode.valueOf. suffix,
     * autoSuffix and resetInfo are only passed on to each route handler.
     */
    public DataSourceConvertJob(String param, String title) {
        Map<String, Object> paramMap = Json.toObject(param);
        this.title = title;
        this.id = D.l(paramMap.get("id"));
        this.mode = D.s(paramMap.get("mode"));
        this.suffix = D.s(paramMap.get("suffix"));
        this.autoSuffix = D.x(paramMap.get("autoSuffix"));
        this.resetInfo = (Map<String, Object>) paramMap.get("resetInfo");
    }

    @Override
    public final long getOwnerId() {
        return id;
    }

    @Override
    public final long getId() {
        return id;
    }

    @Override
    public final String getParam() {
        return String.valueOf(id);
    }

    @Override
    public final String getTitle() {
        return title;
    }

    public final JobFactory getFactory() {
        return FACTORY;
    }

    public void run() {
        long id = getId();
        // The mapping is loaded before the try, so a missing mapping leaves the record canceled,
        // as parseMappingDataSource sets it, rather than failed.
        if (ConvertMode.valueOf(mode) != ConvertMode.reset_trace) {
            parseMappingDataSource();
        }
        try {
            // The record is marked converting before the entries load, then marked converted,
            // canceled or failed when the loop ends.
            DtsFileResourceUtil.setConverting(id);
            List<Map<String, Object>> resources = loadParsedResources();
            total = resources.size();
            for (Map<String, Object> res : resources) {
                // Cancellation is checked between entries, so an entry that has started converting
                // runs to its end.
                SignalManager.checkCancelSignal();
                String table = D.s(res.get("table"));
                long entryId = D.l(res.get("fentryid"));
                convertOne(res, table, entryId);
            }
            // Counts include entries that were already SUCCESS or OMITTED before this run, because
            // isReadyState counts them too.
            DtsFileResourceUtil.setConverted(id, success.get(), failed.get(), omitted.get(), total);
        } catch (TaskCancelException e) {
            DtsFileResourceUtil.setCanceled(id);
            throw D.e(e);
        } catch (Exception e) {
            DtsFileResourceUtil.setFailed(id);
            throw D.e(e);
        }
    }

    /**
     * Marks a failing entry FAILED with its exception, then rethrows. One failure therefore ends
     * the loop, run marks the whole record failed, and later entries stay unconverted.
     */
    private void convertOne(Map<String, Object> res, String table, long entryId) {
        try {
            tryConverting(res, table, entryId);
        } catch (Exception e) {
            failed.incrementAndGet();
            DtsFileResourceUtil.setEntryState(table, entryId, "FAILED", e);
            throw D.e(e);
        }
    }

    private void tryConverting(Map<String, Object> res, String table, long entryId) {
        String state = D.s(res.get("fstate"));
        if (isReadyState(state)) {
            doConverting(table, entryId, res);
        }
    }

    /**
     * Loads the entry's stored JSON and converts it with the handler chosen for the mode. An
     * unchanged result marks the entry OMITTED. A changed one stores its new name, number, id and
     * full result JSON as SUCCESS.
     */
    private void doConverting(String entryTable, long entryId, Map<String, Object> res) {
        String entity = D.s(res.get("ftype"));
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype", "name");
        String entityTitle = obj.getString("name") + '(' + entity + ')';
        String title = ResManager.loadKDString("转换：%1$s-%2$s...", "DataSourceConvertJob_0", "isc-iscb-ds-convert");
        // The text names the object type as its name with the entity key in brackets, followed by
        // the entry's fnumber.
        this.current = String.format(title, entityTitle, res.get("fnumber"));
        String json = loadRes(entryTable, entryId);
        Map<String, Object> data = Json.toObject(json);
        ResourceRoute handler = ResourceRouteFactory.getHandler(data, routeMapping, mode, suffix, resetInfo, autoSuffix);
        ConvertResult result = handler.convert();
        Map<String, Object> resultData = result.getData();
        String newName = DtsFileResourceUtil.getResName(resultData);
        String newNumber = DtsFileResourceUtil.getNumber(resultData);
        String resPk = D.s(resultData.get("id"));
        if (result.isChanged() == false) {
            DtsFileResourceUtil.setEntryOmitted(entryTable, entryId);
            omitted.incrementAndGet();
        } else {
            DtsFileResourceUtil.setEntrySuccess(entryTable, entryId, newName, newNumber, resPk, Json.toString(resultData));
            success.incrementAndGet();
        }
    }

    /**
     * The table name is joined into the SQL and comes from loadParsedResources; the entry id is
     * bound as BIGINT. A missing row throws, and convertOne turns that into a FAILED entry.
     */
    private String loadRes(String table, long entryid) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT fcontent FROM " + table + " WHERE FENTRYID = ?";
            DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid), Collections.singletonList(Types.BIGINT));
            if (row == null) {
                String s = ResManager.loadKDString("[%1$s]表entryId=[%2$s]的fcontent字段数据不存在，无法转换",
                        "DataSourceConvertJob_1", "isc-iscb-ds-convert");
                throw new IscBizException(String.format(s, table, entryid));
            }
            return row.get("fcontent");
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * Only T_ISCB_DTS_CONV_RRS2 is read. Each item is tagged with its table so that the later
     * state updates go to the same table.
     */
    private List<Map<String, Object>> loadParsedResources() {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
            loadParsedResources(cn, "T_ISCB_DTS_CONV_RRS2", resources);
            return resources;
        } finally {
            DbUtil.close(cn);
        }
    }

    private void loadParsedResources(Connection cn, String table, List<Map<String, Object>> resources) {
        // The fseq order fixes the conversion order. Routes for SUCCESS rows are added here,
        // before any conversion starts.
        String sql = "SELECT fseq, fentryid, ftype, fres_pk, fstate, fname, fnumber,fnew_res_pk FROM " + table + " WHERE fid=? ORDER BY fseq";
        for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
            Map<String, Object> item = row.toMap();
            item.put("table", table);
            // An entry converted in an earlier run puts its old-to-new key pair into routeMapping
            // for this run's handlers.
            if ("SUCCESS".equals(item.get("fstate"))) {
                addRoute(item);
            }
            resources.add(item);
        }
    }

    /**
     * Route keys are typed to match the entity's primary key. For a LongProp key, fres_pk "123"
     * and fnew_res_pk "456" become the long route 123 to 456; for any other key both stay strings.
     */
    private void addRoute(Map<String, Object> item) {
        String entity = D.s(item.get("ftype"));
        ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey();
        String oldPk = D.s(item.get("fres_pk"));
        String newPk = D.s(item.get("fnew_res_pk"));
        boolean isLong = primaryKey instanceof LongProp;
        routeMapping.addRoute(entity, isLong ? D.l(oldPk) : oldPk, isLong ? D.l(newPk) : newPk);
    }

    /**
     * Counts entries finished in earlier runs and reports whether an entry still needs converting.
     * SUCCESS and OMITTED are skipped; READY and any other state are converted.
     */
    private boolean isReadyState(String state) {
        switch (state) {
            case "SUCCESS":
                success.incrementAndGet();
                return false;
            case "OMITTED":
                omitted.incrementAndGet();
                return false;
            // A FAILED entry is converted again like a READY one; this run counts its new result.
            case "FAILED":
            default:
                return true;
        }
    }

    /**
     * Loads this record's source-to-target data-source ids as isc_data_source routes.
     */
    private void parseMappingDataSource() {
        String sql = "SELECT fsrc_pk as src, ftar_pk as tar FROM T_ISCB_DTS_DS_MAPPING WHERE fid=? and ftar_pk != ' '";//跳过无转换信息的数据源
        Connection cn = TX.getConnection("ISCB", true);
        try {
            for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
                long src = D.l(row.get("src"));
                long tar = D.l(row.get("tar"));
                routeMapping.addRoute("isc_data_source", src, tar);
            }
        } finally {
            DbUtil.close(cn);
        }
        // Outside copy mode, a conversion without any route has nothing to do, so the record is
        // marked canceled and the job stops with a message.
        if (ConvertMode.valueOf(mode) != ConvertMode.copy && !routeMapping.hasRoute()) {
            DtsFileResourceUtil.setCanceled(id);
            String s = ResManager.loadKDString("未配置数据源映射关系，无需转换。",
                    "DataSourceConvertJob_2", "isc-iscb-ds-convert");
            throw new IscBizException(s);
        }
    }

    public Job.Progress getRealtimeProgress() {
        String s = ResManager.loadKDString("总计处理：%1$s，成功：%2$s，忽略：%3$s；失败：%4$s",
                "DataSourceConvertJob_3", "isc-iscb-ds-convert");
        String remark = String.format(s, total, success.get(), omitted.get(), failed.get());
        // Done counts success plus omitted and leaves failed entries out. With total 10, success
        // 6, omitted 2 and failed 1, the progress is 8 of 10.
        return new Job.Progress(total, success.get() + omitted.get(), remark);
    }

    public String getJobSummary() {
        String s = ResManager.loadKDString("总共%1$s个资源，转换成功%2$s个，忽略%3$s个，失败%4$s个",
                "DataSourceConvertJob_4", "isc-iscb-ds-convert");
        return String.format(s, total, success.get(), omitted.get(), failed.get());
    }

    public String refreshProgress() {
        // Shows done over total, then the current entry text on the next line.
        return success.get() + omitted.get() + "/" + total + '\n' + current;
    }
}
