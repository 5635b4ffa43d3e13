/*
 * Stand-in for the host platform's operation: its key and its type (save, refresh, donothing).
 */
package kd.bos.form.operate;

public class AbstractOperate {
    private final String operateKey;
    private final String type;

    public AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
