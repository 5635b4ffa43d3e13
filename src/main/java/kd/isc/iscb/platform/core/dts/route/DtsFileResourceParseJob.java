/*
 * Parses a conversion record's attachments, which are text files holding one JSON resource per
 * line, into three tables. T_ISCB_DTS_CONV_RRS2 gets each distinct resource in state READY with
 * its content. T_ISCB_DTS_CONV_RES_FILE gets each resource-and-attachment pair.
 * T_ISCB_DTS_DS_MAPPING gets each data source found. run first loads the keys already stored for
 * the record into three sets, so re-parsing inserts no duplicate rows; the set sizes also give
 * each new row's sequence. A file is parsed only when its last non-reference resource is of the
 * record's main type; other files are skipped and named in the summary.
 */
package kd.isc.iscb.platform.core.dts.route;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.imp.AbstractFileResourceJob;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 解析dts文件
 */
public class DtsFileResourceParseJob extends AbstractFileResourceJob {

    public DtsFileResourceParseJob(long id, String title) {
        super(id, title);
    }

    public static final JobFactory FACTORY = new DtsFileResourceParseJobFactory();
    private int total_files = 0;
    private AtomicInteger completed_files = new AtomicInteger(0);
    private AtomicInteger omitted_files = new AtomicInteger(0);
    private List<String> omitted_file_names = new ArrayList<>();
    private volatile String current_file;
    /**
     * current_count is -1 while a file is being read and then holds its line count;
     * current_completed counts the lines handled in that file.
     */
    private AtomicInteger current_count = new AtomicInteger(-1);
    private AtomicInteger current_completed = new AtomicInteger(0);
    /**
     * A successful add means a row must be inserted, and the set size after the add becomes that
     * row's FSEQ.
     */
    private HashSet<String> ref_imported = new HashSet<>(256);
    private HashSet<Long> ds_imported = new HashSet<>(4);
    private HashSet<String> res_file_imported = new HashSet<>(128);

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String refreshProgress() {
        // Only valid files count as completed, so skipped files never raise the left number.
        return completed_files + "/" + total_files;
    }

    @Override
    public String getJobSummary() {
        String s = ResManager.loadKDString("解析%1$s个文件，有效文件：%2$s个，忽略文件：%3$s个。",
                "DtsFileResourceParseJob_0", "isc-iscb-ds-convert");
        return String.format(s, total_files, completed_files.get(), omitted_files.get());
    }

    /**
     * This summary is saved as the record's parse result. The skipped-file part is added only when
     * some file was skipped, with the names joined by commas.
     */
    private String getDetailedSummary() {
        String s = ResManager.loadKDString("解析%1$s个文件，有效文件：%2$s个",
                "DtsFileResourceParseJob_1", "isc-iscb-ds-convert");
        String summary = String.format(s, total_files, completed_files.get());
        if (!omitted_file_names.isEmpty()) {
            summary += '，';
            String s1 = ResManager.loadKDString("忽略文件：%1$s个。忽略原因：文件类型为非主资源文件类型。忽略的文件是：%2$s",
                    "DtsFileResourceParseJob_2", "isc-iscb-ds-convert");
            summary += String.format(s1, omitted_files.get(), StringUtil.join(omitted_file_names, ","));
        }
        return summary;
    }

    @Override
    public void run() {
        // Any exception, cancellation included, marks the record failed.
        long id = getId();
        try {
            List<Map<String, Object>> files = AttachmentUtil.getAttachmentList(FACTORY.getOwnerEntity(), id);
            SignalManager.checkCancelSignal();
            // Stored keys must be loaded before parsing so that parsing the same attachments again
            // inserts no duplicates.
            loadParsedResources();
            parseResourceFiles(files);
            DtsFileResourceUtil.setParsed(id, getDetailedSummary());
        } catch (Exception e) {
            DtsFileResourceUtil.setFailed(id);
            throw D.e(e);
        }
    }

    /**
     * Reads the record's res_type; its number names the entity that counts as the main resource.
     */
    private String loadMainResEntity() {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(getId(), FACTORY.getOwnerEntity(), "res_type");
        Object resType = obj.get("res_type");
        if (resType == null) {//未设置默认资源，就是默认的元数据方案
            return "isc_metadata_schema";
        }
        return String.valueOf(((DynamicObject) resType).get("number"));
    }

    /**
     * Fills the three key sets from what is already stored: resource keys from the record's
     * ref_resources entries, source ids from data_source_entry, and resource-file keys from
     * T_ISCB_DTS_CONV_RES_FILE.
     */
    private void loadParsedResources() {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(getId(), FACTORY.getOwnerEntity(), "ref_resources.ref_res_type,ref_resources.ref_res_pk,data_source_entry.src_pk");
        DynamicObjectCollection refResources = obj.getDynamicObjectCollection("ref_resources");
        for (DynamicObject res : refResources) {
            String entity = res.getDynamicObject("ref_res_type").getString("number");
            String refResPk = res.getString("ref_res_pk");
            ref_imported.add(generateResKey(entity, refResPk));
        }
        DynamicObjectCollection dataSources = obj.getDynamicObjectCollection("data_source_entry");
        for (DynamicObject ds : dataSources) {
            ds_imported.add(D.l(ds.getString("src_pk")));
        }
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT fres_pk, ffileid FROM T_ISCB_DTS_CONV_RES_FILE WHERE fid=?";
            for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
                Map<String, Object> map = row.toMap();
                res_file_imported.add(generateResFileKey(D.s(map.get("ffileid")), map.get("fres_pk")));
            }
        } finally {
            DbUtil.close(cn);
        }
    }

    /**
     * For example, pk 1001 of isc_data_source gives 1001@isc_data_source.
     */
    private String generateResKey(String entity, Object resPk) {
        return resPk + "@" + entity;
    }

    /**
     * The key includes the attachment id, so the same resource in two files gets two rows.
     */
    private String generateResFileKey(String fileid, Object resPk) {
        return resPk + "@" + fileid;
    }

    private void parseResourceFiles(List<Map<String, Object>> files) {
        total_files = files.size();
        for (Map<String, Object> file : files) {
            SignalManager.checkCancelSignal();
            // The -1 makes getRealtimeProgress report that a file is being read until
            // resetProgress sets the line count.
            current_count.set(-1);
            String[] jsons = readDtsFile(file);
            String fileId = D.s(file.get("srcAttachId"));
            String fileName = getFileName(file);
            Pair<String, String> fileInfo = new Pair<>(fileId, fileName);
            resetProgress(jsons, fileName);
            //判断主资源文件,只包含主资源的文件进行解析，否则忽略
            if (isValid(jsons)) {
                parseResourceFile(jsons, fileInfo);
                // Only valid files count as completed; skipped files are kept by name for the
                // summary.
                completed_files.incrementAndGet();
            } else {
                omitted_file_names.add(fileName);
                omitted_files.incrementAndGet();
            }
        }
    }

    private boolean isValid(String[] jsons) {
        // Scans from the last line and stops at the first resource whose $isref is not set true;
        // the file is valid when that resource is of the record's main resource type. Lines that
        // parse to null are skipped.
        for (int i = jsons.length - 1; i >= 0; i--) {
            String json = jsons[i];
            Map<String, Object> data = Json.toObject(json);
            if (data != null) {
                String realEntity = (String) data.get("$entityname");
                boolean isMainRes = !D.x(data.get("$isref"));
                if (isMainRes) {
                    // isValid returns at the first main resource, so the record is reloaded at
                    // most once per file.
                    return loadMainResEntity().equals(realEntity);
                }
            }
        }
        // A file with no parseable non-reference line is skipped.
        return false;
    }

    private void parseResourceFile(String[] jsons, Pair<String, String> file) {
        for (String json : jsons) {
            SignalManager.checkCancelSignal();
            // The line is counted before parsing, so lines that parse to null still advance the
            // per-file progress.
            current_completed.incrementAndGet();
            Map<String, Object> data = Json.toObject(json);
            if (data != null) {
                saveResourceData(data, file);
            }
        }
    }

    /**
     * Each insert runs only when its key is new: the resource row once per record, the file row
     * once per resource and attachment, and the mapping row once per data-source id. A resource
     * already stored still gets a file row for a new attachment.
     */
    private void saveResourceData(Map<String, Object> data, Pair<String, String> file) {
        String json = Json.toString(data);
        String entity = D.s(data.get("$entityname"));
        Object resPk = data.get("id");
        if (ref_imported.add(generateResKey(entity, resPk))) {
            saveRefResource(json, data, entity);
        }
        if (res_file_imported.add(generateResFileKey(file.getA(), resPk))) {
            saveResFile(data, file, entity);
        }
        if ("isc_data_source".equals(entity) && ds_imported.add(D.l(resPk))) {
            saveDataSourceEntries(data);
        }
    }

    private void saveResFile(Map<String, Object> data, Pair<String, String> file, String entity) {
        // The key has just been added, so seq is the set size including it. With 3 keys loaded
        // beforehand, the next new row gets seq 4.
        int seq = res_file_imported.size();
        long entryId = IDService.get().genLongId();
        String resPk = D.s(data.get("id"));
        // FISREF stores $isref as text; FIS_NEED is written as true on every row.
        String isref = D.s(data.get("$isref"));
        String sql = "INSERT INTO T_ISCB_DTS_CONV_RES_FILE(FID, FENTRYID, FSEQ," +
                "FTYPE, FRES_PK, FISREF," +
                "FFILE, FFILEID, FIS_NEED) " +
                "VALUES(?,?,?, " +
                " ?,?,?, " +
                " ?,?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq,
                entity, resPk, isref,
                file.getB(), file.getA(), "true");
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Stores the resource in state READY with its full JSON and the entity's time field.
     * DataSourceConvertJob later loads these rows, converts them and moves them to SUCCESS,
     * OMITTED or FAILED.
     */
    private void saveRefResource(String json, Map<String, Object> data, String entity) {
        int seq = ref_imported.size();
        long entryId = IDService.get().genLongId();
        String name = DtsFileResourceUtil.getResName(data);
        String number = DtsFileResourceUtil.getNumber(data);
        String resPk = D.s(data.get("id"));
        Timestamp resTime = D.t(data.get(DtsFileResourceUtil.getTimeField(entity)));
        String sql = "INSERT INTO T_ISCB_DTS_CONV_RRS2(FID,FENTRYID, FSEQ, FTYPE,FSTATE,FNAME,FNUMBER,FRES_PK,FRES_TIME,FCONTENT) " +
                "VALUES(?,?,?,?,?," +
                "   ?,?,?," +
                "   ?,?)";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.TIMESTAMP, Types.VARCHAR);
        List<Object> values = Arrays.asList(getId(), entryId, seq, entity, "READY",
                name, number, resPk,
                resTime, json);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Writes only the source name, number and pk; no target column is set here.
     */
    private void saveDataSourceEntries(Map<String, Object> data) {
        int seq = ds_imported.size();
        String name = DtsFileResourceUtil.getResName(data);
        String number = DtsFileResourceUtil.getNumber(data);
        String resPk = D.s(data.get("id"));
        long entryId = IDService.get().genLongId();
        String sql = "INSERT INTO T_ISCB_DTS_DS_MAPPING(FID,FENTRYID, FSEQ," +
                "FSRC_NAME,FSRC_NUMBER,FSRC_PK) " +
                " VALUES(?,?,?," +
                "   ?,?,?) ";
        List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.INTEGER,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);

        List<Object> values = Arrays.asList(getId(), entryId, seq,
                name, number, resPk);
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql, values, types);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private String getFileName(Map<String, Object> file) {
        // For example, name orders and type dts give orders.dts.
        return file.get("name") + "." + file.get("type");
    }

    //读取指定文件的所有行
    private String[] readDtsFile(Map<String, Object> file) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String content = NetUtil.readText(fileService.getInputStream((String) file.get("srcUrl")));
        // Splitting on the newline drops trailing empty lines; a carriage return before a newline
        // stays at the end of its line.
        return content.split("\\n");
    }

    /**
     * Sets the file name and line count shown by getRealtimeProgress and restarts the count of
     * lines handled.
     */
    private void resetProgress(String[] jsons, String file) {
        this.current_file = file;
        current_count.set(jsons.length);
        current_completed.set(0);
    }

    @Override
    public Job.Progress getRealtimeProgress() {
        int currentCount = current_count.get();//当前文件的资源条目数量
        int completedFiles = completed_files.get();
        // While a file is being read, names the file after the completed count: with 2 completed,
        // the text names file 3.
        if (currentCount < 0) {
            String s = ResManager.loadKDString("读取第%s个文件...",
                    "DtsFileResourceParseJob_3", "isc-iscb-ds-convert");
            return new Job.Progress(total_files, completedFiles, String.format(s, completedFiles + 1));
        }
        String description = current_file + "(" + current_completed + "/" + currentCount + ") ...";
        return new Job.Progress(total_files, completedFiles, description);
    }
}
