/*
 * Stand-in for the host platform's attachment service: the attachments of a record's panel, kept
 * in the table T_BOS_ATTACHMENT with their file in the file service.
 */
package kd.bos.servicehelper;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        try (Connection cn = connect();
             PreparedStatement ps = cn.prepareStatement("SELECT FID, FNAME, FURL, FSIZE FROM T_BOS_ATTACHMENT "
                     + "WHERE FFORMID = ? AND FPK = ? AND FPANEL = ? ORDER BY FID")) {
            ps.setString(1, formId);
            ps.setString(2, String.valueOf(pk));
            ps.setString(3, attachKey);
            List<Map<String, Object>> list = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> att = new HashMap<>();
                    att.put("id", rs.getLong(1));
                    att.put("uid", String.valueOf(rs.getLong(1)));
                    att.put("name", rs.getString(2));
                    att.put("relativeUrl", rs.getString(3));
                    att.put("url", rs.getString(3));
                    att.put("size", rs.getLong(4));
                    list.add(att);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores a file in the file service and lists it on the record's panel.
     */
    public static Map<String, Object> upload(String formId, Object pk, String attachKey, String name, InputStream in) {
        long id = ID.genLongId();
        String url = "/" + formId + "/" + id + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(url, in);
        try (Connection cn = connect();
             PreparedStatement ps = cn.prepareStatement("INSERT INTO T_BOS_ATTACHMENT (FID, FFORMID, FPK, FPANEL, FNAME, FURL, FSIZE) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            ps.setLong(1, id);
            ps.setString(2, formId);
            ps.setString(3, String.valueOf(pk));
            ps.setString(4, attachKey);
            ps.setString(5, name);
            ps.setString(6, url);
            ps.setLong(7, java.nio.file.Files.size(kd.bos.fileservice.FileService.root().resolve(url.substring(1))));
            ps.executeUpdate();
        } catch (SQLException | java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return getAttachments(formId, pk, attachKey).stream().filter(a -> a.get("id").equals(id)).findFirst().orElse(null);
    }

    private static Connection connect() throws SQLException {
        Connection cn = TX.getConnection("attachment", true);
        try (PreparedStatement ps = cn.prepareStatement("CREATE TABLE IF NOT EXISTS T_BOS_ATTACHMENT (FID BIGINT PRIMARY KEY, "
                + "FFORMID VARCHAR(100), FPK VARCHAR(100), FPANEL VARCHAR(100), FNAME VARCHAR(255), FURL VARCHAR(1000), FSIZE BIGINT)")) {
            ps.execute();
        }
        return cn;
    }
}
