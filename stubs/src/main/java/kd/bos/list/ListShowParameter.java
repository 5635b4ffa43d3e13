/*
 * Stand-in for the host platform's list show parameter: the list of an entity, with filters, as a
 * picker when lookUp is set.
 */
package kd.bos.list;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private QFilter[] filters = new QFilter[0];
    private boolean lookUp;
    private boolean multiSelect;

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
