/*
 * Stand-in for the host platform's id generator.
 */
package kd.bos.id;

public class ID {
    public static long genLongId() {
        return IDService.get().genLongId();
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
