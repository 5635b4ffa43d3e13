/*
 * Stand-in for the host platform's event of a grid cell being packed for display.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object formatValue;

    public PackageDataEvent(Object source, Object formatValue) {
        super(source);
        this.formatValue = formatValue;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
