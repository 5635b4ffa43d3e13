/*
 * One export call shares a set of pk@entity keys across the whole recursion, so a resource reached
 * through several records or entries is written once. References are walked depth-first, so each
 * resource's own references come out before it.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;

/**
 * Writes resources as DTS: one JSON resource a line, with $entityname and $isref. With refs, the
 * resources a record refers to come first, each once, marked $isref true.
 */
public class ExportDynamicObject {

    public static void export(OutputStream out, DynamicObject[] objects, boolean refs) throws IOException {
        Set<String> written = new HashSet<>();
        for (DynamicObject obj : objects) {
            if (refs) {
                writeRefs(out, obj, obj.getDataEntityType(), written);
            }
            write(out, obj, false, written);
        }
    }

    /**
     * Walks basedata fields, each row of multi-basedata fields, and entry rows. Entry rows recurse
     * with the entry's item type, because their fields are not properties of the parent type.
     */
    private static void writeRefs(OutputStream out, DynamicObject obj, IDataEntityType type, Set<String> written) throws IOException {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof BasedataProp) {
                writeRef(out, obj.getDynamicObject(p.getName()), written);
            } else if (p instanceof MulBasedataProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    writeRef(out, row.getDynamicObject(MulBasedataProp.BASEDATA), written);
                }
            } else if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    writeRefs(out, row, ((EntryProp) p).getItemType(), written);
                }
            }
        }
    }

    /**
     * Null references are skipped. A reference already in the set is neither walked nor written
     * again.
     */
    private static void writeRef(OutputStream out, DynamicObject ref, Set<String> written) throws IOException {
        if (ref != null && !written.contains(key(ref))) {
            writeRefs(out, ref, ref.getDataEntityType(), written);
            write(out, ref, true, written);
        }
    }

    private static void write(OutputStream out, DynamicObject obj, boolean isRef, Set<String> written) throws IOException {
        // The add returns false when the key is already present. Only references stop there: a
        // top-level record is written even if it went out earlier. So record X that is also a
        // reference of an earlier record appears twice, once with $isref true and once false.
        if (!written.add(key(obj)) && isRef) {
            return;
        }
        Map<String, Object> line = DynamicObjectUtil.object2Map(obj);
        line.put("$entityname", obj.getDataEntityType().getName());
        line.put("$isref", isRef);
        out.write(Json.toString(line).getBytes(StandardCharsets.UTF_8));
        out.write('\n');
    }

    /**
     * For example, pk 1001 of entity customer gives "1001@customer", so equal pks in different
     * entities stay apart.
     */
    private static String key(DynamicObject obj) {
        return obj.getPkValue() + "@" + obj.getDataEntityType().getName();
    }
}
