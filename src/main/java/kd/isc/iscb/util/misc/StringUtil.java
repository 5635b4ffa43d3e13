/*
 * String helpers for blank checks, joining, truncation, and turning a throwable into text, either
 * as a full stack trace or as a chain of cause messages.
 */
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class StringUtil {

    public static boolean isEmpty(String s) {
        // Whitespace-only text counts as empty.
        return s == null || s.trim().isEmpty();
    }

    public static String join(Collection<?> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            // The separator is added only once the builder has text, so leading elements whose
            // text is empty get none: "" and "a" join to "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            // A null element is appended as "null".
            sb.append(v);
        }
        return sb.toString();
    }

    public static String trim(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // Cuts at maxLength UTF-16 chars, so a surrogate pair may be split.
        return s.substring(0, maxLength);
    }

    public static String toString(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The messages of the throwable and its causes, each once, joined by " <- ".
     */
    public static String getCascadeMessage(Throwable t) {
        Set<String> messages = new LinkedHashSet<>();
        for (Throwable c = t; c != null && messages.size() < 16; c = c.getCause()) {
            // A throwable without a message shows its class name; equal messages appear once, at
            // their first place.
            messages.add(c.getMessage() == null ? c.getClass().getName() : c.getMessage());
            // A throwable that is its own cause ends the walk.
            if (c.getCause() == c) {
                break;
            }
        }
        return String.join(" <- ", messages);
    }
}
