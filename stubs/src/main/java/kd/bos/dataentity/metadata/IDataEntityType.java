/*
 * Stand-in for the host platform's entity type: a bill, a basedata or an entry.
 */
package kd.bos.dataentity.metadata;

import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public interface IDataEntityType {
    String getName();

    Collection<IDataEntityProperty> getProperties();

    DynamicProperty getProperty(String name);

    ISimpleProperty getPrimaryKey();
}
