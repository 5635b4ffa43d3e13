/*
 * Loose value conversions. s gives trimmed text, or null for blank, and l, i, x and t build on it,
 * so blank input becomes 0, false or null. e turns any Throwable into an unchecked exception.
 */
package kd.isc.iscb.util.dt;

import java.sql.Timestamp;
import java.util.Date;

public class D {

    public static String s(Object value) {
        if (value == null) {
            return null;
        }
        String s = value.toString().trim();
        // Blank text and null both come back as null.
        return s.isEmpty() ? null : s;
    }

    public static long l(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = s(value);
        // Text must be a whole number with an optional sign; "12.5" makes parseLong throw
        // NumberFormatException.
        return s == null ? 0L : Long.parseLong(s);
    }

    public static int i(Object value) {
        if (value instanceof Number) {
            // intValue narrows silently, so a long outside int range wraps.
            return ((Number) value).intValue();
        }
        String s = s(value);
        return s == null ? 0 : Integer.parseInt(s);
    }

    public static boolean x(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String s = s(value);
        // Only "true" in any case or "1" count as true; "yes", "0" and null give false.
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Timestamp t(Object value) {
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Timestamp(((Number) value).longValue());
        }
        String s = s(value);
        if (s == null) {
            return null;
        }
        // All-digit text is taken as epoch milliseconds.
        if (s.chars().allMatch(Character::isDigit)) {
            return new Timestamp(Long.parseLong(s));
        }
        // Ten-character yyyy-mm-dd text gets midnight appended, and an ISO T separator becomes the
        // space Timestamp.valueOf expects.
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.replace('T', ' '));
    }

    public static RuntimeException e(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        // Checked exceptions are wrapped, so callers can write throw D.e(x).
        return new RuntimeException(t);
    }
}
