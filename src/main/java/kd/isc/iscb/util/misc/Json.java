/*
 * Converts between JSON text and plain Java values with one shared Jackson ObjectMapper. Parse and
 * write errors both become IllegalArgumentException carrying Jackson's message.
 */
package kd.isc.iscb.util.misc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.isc.iscb.util.dt.D;

public class Json {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @SuppressWarnings("unchecked")
    public static <T> T toObject(String json) {
        String text = D.s(json);
        // Null or blank text gives null instead of a parse error.
        if (text == null) {
            return null;
        }
        try {
            // Reading as Object yields maps, lists, strings, numbers, booleans or null; the cast
            // to T is unchecked.
            return (T) MAPPER.readValue(text, Object.class);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }

    public static String toString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}
