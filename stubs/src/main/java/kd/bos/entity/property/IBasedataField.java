/*
 * Stand-in for the host platform's reference to basedata.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IBasedataField extends IDataEntityProperty {
    String getBaseEntityId();
}
