/*
 * Every line is imported with override on. A failing line is recorded, not thrown, so later lines
 * still import. The response has one item per parsed line, in input order.
 */
package kd.isc.iscb.platform.core.imp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Imports DTS text resource by resource and answers for each one.
 */
public class ImportResourceUtil {

    public static List<Map<String, Object>> doImport(String dts) {
        List<Map<String, Object>> response = new ArrayList<>();
        for (Map<String, Object> line : ImportDynamicObject.lines(dts)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("entity", line.get("$entityname"));
            item.put("id", line.get("id"));
            item.put("number", line.get("number"));
            try {
                ImportDynamicObject.importOne(line, true);
                item.put("success", true);
            } catch (RuntimeException e) {
                item.put("success", false);
                item.put("message", StringUtil.getCascadeMessage(e));
            }
            response.add(item);
        }
        return response;
    }
}
