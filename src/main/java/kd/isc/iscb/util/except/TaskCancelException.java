/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TaskCancelException(String message) {
        super(message);
    }
}
