/*
 * Stand-in for the host platform's simple (one column) property.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
