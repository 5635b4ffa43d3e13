/*
 * The DTS text is split into JSON maps by lines. Each map goes through importOne, which looks up
 * the stored resource by the line's id and entity. When that resource is absent or override is
 * set, importOne builds a new object, fills it through fill and saves it. fill mirrors the map
 * shape DynamicObjectUtil.object2Map writes on export.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Stores the resources of DTS text, one JSON resource a line, under their own ids. A resource
 * already stored is kept unless override is set; schemas from files always replace it.
 */
public class ImportDynamicObject {

    public static void innerImport(String dts, boolean override) {
        for (Map<String, Object> line : lines(dts)) {
            importOne(line, override);
        }
    }

    public static void importSchemas(List<String> urls, String entity) throws Exception {
        for (String url : urls) {
            // Each URL's stream is closed when its file is done, even if the check or a save
            // throws.
            try (InputStream in = new URL(url).openStream()) {
                List<Map<String, Object>> lines = lines(NetUtil.readText(in));
                for (Map<String, Object> line : lines) {
                    // A line not marked as a reference must name the requested entity. Every line
                    // of a file is checked before any is stored, so a file with a wrong-typed
                    // resource stores nothing. Files earlier in the list stay stored.
                    if (!D.x(line.get("$isref")) && !entity.equals(line.get("$entityname"))) {
                        throw new IscBizException(String.format(ResManager.loadKDString("文件%1$s中的资源不是%2$s类型。", "ImportDynamicObject_0",
                                "isc-iscb-platform"), url, entity));
                    }
                }
                for (Map<String, Object> line : lines) {
                    importOne(line, true);
                }
            }
        }
    }

    /**
     * Splits on newline characters only. Any piece that Json.toObject turns into null is dropped
     * rather than failing the import.
     */
    public static List<Map<String, Object>> lines(String dts) {
        List<Map<String, Object>> lines = new ArrayList<>();
        for (String json : dts.split("\\n")) {
            Map<String, Object> line = Json.toObject(json);
            if (line != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    public static void importOne(Map<String, Object> line, boolean override) {
        String entity = D.s(line.get("$entityname"));
        // The lookup uses the id and $entityname from the line itself.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(line.get("id"), entity);
        if (stored != null && !override) {
            return;
        }
        // A new object is filled from the line, so values of the stored resource do not carry into
        // the one saved.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, obj.getDataEntityType(), line);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, IDataEntityType type, Map<String, Object> data) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            // Basedata is read from its ref-id key, the key object2Map writes it under.
            if (p instanceof BasedataProp) {
                obj.set(name, data.get(((BasedataProp) p).getRefIdPropName()));
            } else if (p instanceof MulBasedataProp) {
                // toList makes a missing value give no rows and a single id give one row.
                for (Object id : CollectionUtils.toList(data.get(name))) {
                    obj.getDynamicObjectCollection(name).addNew().set(MulBasedataProp.BASEDATA, id);
                }
            } else if (p instanceof EntryProp) {
                // Each entry row must be a map. It is filled recursively with the entry's item
                // type.
                for (Object row : CollectionUtils.toList(data.get(name))) {
                    DynamicObject entryRow = obj.getDynamicObjectCollection(name).addNew();
                    fill(entryRow, ((EntryProp) p).getItemType(), (Map<String, Object>) row);
                }
            } else if (data.containsKey(name)) {
                obj.set(name, "datetime".equals(((DynamicProperty) p).getType())
                        ? D.t(data.get(name)) : data.get(name));
            }
        }
    }
}
