package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {

    /**
     * A path for a local temp file of that name, in a new folder under the system temp folder.
     */
    public static String getLocalPath(String fileName, String subDir) {
        try {
            Path dir = Files.createTempDirectory("isc");
            return dir.resolve(subDir).resolve(fileName).toString();
        } catch (IOException e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Refuses a path that climbs out of its folder; creates the folder it lies in.
     */
    public static void checkFilePath(String path) {
        if (path == null || Paths.get(path).normalize().toString().contains("..")) {
            throw new IscBizException(String.format(ResManager.loadKDString("文件路径不合法：%s", "FileUtil_0", "isc-iscb-platform"), path));
        }
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IscBizException(String.format(ResManager.loadKDString("无法创建目录：%s", "FileUtil_1", "isc-iscb-platform"), parent));
        }
    }

    public static void delete(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }
}
