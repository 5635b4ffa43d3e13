package kd.isc.iscb.util.misc;

public class Json2 {

    /**
     * Text stays as it is; any other value is written as JSON.
     */
    public static String toString(Object value) {
        return value instanceof CharSequence ? value.toString() : Json.toString(value);
    }
}
