/*
 * Stand-in for the host platform's item of an operation column: an operation a row offers.
 */
package kd.bos.form.operatecol;

public class OperationColItem {
    private final String operationKey;
    private boolean locked;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked(String key) {
        return locked && operationKey.equals(key);
    }

    @Override
    public String toString() {
        return operationKey + (locked ? "(locked)" : "");
    }
}
