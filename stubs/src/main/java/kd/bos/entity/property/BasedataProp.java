/*
 * Stand-in for the host platform's basedata property: the object is read through the id kept
 * under the ref-id property (for example group_id for group).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty implements IBasedataField {
    private final String baseEntityId;
    private final String refIdPropName;

    public BasedataProp(String name, String alias, String baseEntityId, String refIdPropName) {
        super(name, alias, "basedata");
        this.baseEntityId = baseEntityId;
        this.refIdPropName = refIdPropName;
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public String getRefIdPropName() {
        return refIdPropName;
    }

    public DynamicProperty getRefIdProp() {
        boolean isLong = getComplexType().getPrimaryKey() instanceof LongProp;
        return isLong ? new LongProp(refIdPropName, getAlias()) : new DynamicProperty(refIdPropName, getAlias(), "string");
    }

    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
