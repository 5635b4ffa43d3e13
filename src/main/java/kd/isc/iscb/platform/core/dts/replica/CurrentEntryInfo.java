/*
 * Tracks which entry table DefaultRoute is walking and the index of the current row, so data
 * source references inside entries can be keyed as name[seq].
 */
package kd.isc.iscb.platform.core.dts.replica;

import java.util.Stack;

public class CurrentEntryInfo {
    private Stack<String> name;
    private int seq = -1;

    public CurrentEntryInfo() {
        this.name = new Stack<>();
    }

    /**
     * The name is pushed only when it differs from the top of the stack. Calling this for each row
     * of one entry therefore keeps a single stack level, while seq follows the row index.
     */
    public void putName(final String name, final int i) {
        if (this.name.isEmpty()) {
            this.name.push(name);
        }
        else {
            if (!this.name.peek().equals(name)) {
                this.name.push(name);
            }
        }
        this.seq = i;
    }

    public void popName() {
        if (this.isEntry()) {
            this.name.pop();
        }
    }

    public boolean isEntry() {
        return !this.name.empty();
    }

    public int getSeq() {
        return this.seq;
    }

    public void setSeq(final int seq) {
        this.seq = seq;
    }

    @Override
    public String toString() {
        return "CurrentEntryInfo{" +
                "name=" + this.name +
                ", seq=" + this.seq +
                '}';
    }
}
