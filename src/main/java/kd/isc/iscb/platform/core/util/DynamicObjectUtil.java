package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObjectUtil {

    /**
     * A data object as a map, the way a DTS line holds it: basedata by the id under its ref-id
     * name, multi-basedata as a list of ids, entries as lists of row maps.
     */
    public static Map<String, Object> object2Map(DynamicObject obj) {
        Map<String, Object> map = new HashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            if (p instanceof BasedataProp) {
                String refId = ((BasedataProp) p).getRefIdPropName();
                map.put(refId, obj.get(refId));
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    ids.add(row.get(MulBasedataProp.BASEDATA + "_id"));
                }
                map.put(name, ids);
            } else if (p instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    rows.add(object2Map(row));
                }
                map.put(name, rows);
            } else {
                map.put(name, obj.get(name));
            }
        }
        return map;
    }
}
