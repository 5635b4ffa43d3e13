/*
 * Stand-in for the host platform's multi-basedata property: a collection of rows, each holding one
 * basedata object under fbasedataId. Its column keeps the ids, comma separated.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public class MulBasedataProp extends DynamicProperty implements IBasedataField {
    public static final String BASEDATA = "fbasedataId";

    private final String baseEntityId;

    public MulBasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, "mulbasedata");
        this.baseEntityId = baseEntityId;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public EntryType getRowType() {
        EntryType row = new EntryType(getName(), null, new LongProp("pkid", null));
        row.addProperty(new BasedataProp(BASEDATA, null, baseEntityId, BASEDATA + "_id"));
        return row;
    }
}
