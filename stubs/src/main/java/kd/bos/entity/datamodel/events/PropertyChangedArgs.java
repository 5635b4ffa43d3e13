/*
 * Stand-in for the host platform's event of a field value changed: the property and, per changed
 * row, the new value.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PropertyChangedArgs {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }

    public static class ChangeData {
        private final Object newValue;

        public ChangeData(Object newValue) {
            this.newValue = newValue;
        }

        public Object getNewValue() {
            return newValue;
        }
    }
}
