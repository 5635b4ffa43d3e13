/*
 * Stand-in for the host platform's data model of a form. A field of an entry is read and written
 * on the entry's focused row unless a row is given.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int row);

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObject getEntryRowEntity(String entryKey, int row);
}
