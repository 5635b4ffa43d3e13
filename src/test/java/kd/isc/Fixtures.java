/*
 * Test helpers that store platform records from name/value pairs, export them as DTS text, upload
 * text attachments, run SQL on the "test" database or on a JDBC URL, and wait for a job. rows and
 * update share types for parameter binding, and each closes its connection in a finally block, so
 * a failing statement still releases it.
 */
package kd.isc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dts.ExportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

/**
 * Records stored as a person would have them, and reads of the tables the code writes.
 */
public class Fixtures {

    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv alternates property name and value, e.g. ("number", "A", "name", "B") sets two
        // properties; an odd count throws ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static String dts(DynamicObject... objects) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExportDynamicObject.export(out, objects, true);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void attach(DynamicObject bill, String name, String content) {
        // The attachment is keyed by the bill's entity name and primary key and goes to the
        // attachmentpanel control, with the content sent as its UTF-8 bytes.
        AttachmentServiceHelper.upload(bill.getDataEntityType().getName(), bill.getPkValue(), "attachmentpanel", name,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    public static List<Map<String, Object>> rows(String sql, Object... args) {
        Connection cn = TX.getConnection("test", true);
        try {
            List<Map<String, Object>> rows = new ArrayList<>();
            // List.of rejects null elements, so a null argument throws NullPointerException before
            // any query runs.
            for (DataRow row : DbUtil.executeList(cn, sql, List.of(args), types(args))) {
                rows.add(row.toMap());
            }
            return rows;
        } finally {
            DbUtil.close(cn);
        }
    }

    private static List<Integer> types(Object[] args) {
        List<Integer> types = new ArrayList<>();
        for (Object arg : args) {
            // One JDBC type per argument, in order: (5L, "a") gives [BIGINT, VARCHAR]; an Integer
            // also binds as VARCHAR.
            types.add(arg instanceof Long ? java.sql.Types.BIGINT : java.sql.Types.VARCHAR);
        }
        return types;
    }

    public static void update(String sql, Object... args) {
        Connection cn = TX.getConnection("test", false);
        try {
            DbUtil.executeUpdate(cn, sql, List.of(args), types(args));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    public static void updateAt(String url, String sql) {
        // Logs in as sa with an empty password, the same login the tests' connection configs
        // store; SQLException is rethrown unchecked.
        try (Connection cn = java.sql.DriverManager.getConnection(url, "sa", ""); java.sql.Statement st = cn.createStatement()) {
            st.execute(sql);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static JobInfo runJob(Job job) throws InterruptedException {
        JobInfo info = JobEngine.submit(job);
        // Polls every 20 ms with no timeout, so a job that never stops running blocks the caller.
        while (info.isRunning()) {
            Thread.sleep(20);
        }
        return info;
    }
}
