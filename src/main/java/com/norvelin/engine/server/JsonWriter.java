/*
 * Serialises the value shapes JsonReader produces: maps with String keys, lists, strings, numbers,
 * booleans and null. It recurses into one shared StringBuilder and puts no whitespace between
 * tokens.
 */
package com.norvelin.engine.server;

import java.util.List;
import java.util.Map;

/**
 * Compact JSON text for maps, lists, strings, numbers, booleans and null. Maps keep their own
 * order. The output is also embedded in JavaScript source, so U+2028 and U+2029 are escaped.
 */
final class JsonWriter {
    private JsonWriter() {
    }

    static String write(final Object value) {
        final StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(final StringBuilder out, final Object value) {
        if (value == null || value instanceof Boolean || value instanceof Number) {
            // These print through their own text: null as null, a Boolean as true or false, a Long
            // as its digits and a Double through Double.toString, such as 1.5.
            out.append(value);
        } else if (value instanceof String text) {
            string(out, text);
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            String separator = "";
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(separator);
                // Keys must be Strings; any other key type fails this cast with
                // ClassCastException.
                string(out, (String) entry.getKey());
                out.append(':');
                write(out, entry.getValue());
                // The separator is empty before the first entry, so an empty map or list comes out
                // as {} or [] with nothing inside.
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            String separator = "";
            for (final Object item : list) {
                out.append(separator);
                write(out, item);
                separator = ",";
            }
            out.append(']');
        } else {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getSimpleName() + " as JSON.");
        }
    }

    private static void string(final StringBuilder out, final String text) {
        out.append('"');
        for (int index = 0; index < text.length(); index++) {
            final char c = text.charAt(index);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Other control characters and the two line separators become six characters:
                    // a backslash, u and four lower-case hex digits, such as 0001 for U+0001. The
                    // '/' character is left as it is.
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }
}
