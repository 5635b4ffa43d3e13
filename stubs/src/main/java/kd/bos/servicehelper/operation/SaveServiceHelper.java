/*
 * Stand-in for the host platform's save service: writes each object and its entries through the
 * ORM stand-in; an object without primary key gets a new one.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            OrmStore.save(obj);
        }
        return objects;
    }
}
