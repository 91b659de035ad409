/*
 * Parses a whole request body, which must be one JSON object, by recursive descent over a single
 * cursor, position, that every helper advances past what it consumes. object checks the leading
 * brace and lets value dispatch on the next character to map, list, string, number or a literal.
 * It then requires that only whitespace remains. peek returns '\0' past the end so loops stop and
 * mismatches fall to error, while next throws at the end. Every failure except an out-of-range
 * number reports the cursor position.
 */
package com.norvelin.engine.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses one JSON object. Whole numbers become Long and numbers with a fraction or exponent
 * Double; objects keep their document order. Malformed text is an IllegalArgumentException.
 */
final class JsonReader {
    private final String text;
    private int position;

    private JsonReader(final String text) {
        this.text = text;
    }

    static Map<String, Object> object(final String json) {
        if (json == null) {
            throw new IllegalArgumentException("Request body must be a JSON object.");
        }
        final JsonReader reader = new JsonReader(json);
        reader.skipSpace();
        if (reader.peek() != '{') {
            throw new IllegalArgumentException("Request body must be a JSON object.");
        }
        @SuppressWarnings("unchecked")
        final Map<String, Object> value = (Map<String, Object>) reader.value();
        reader.skipSpace();
        // Text after the object is refused, so "{} x" fails here at character 3.
        if (reader.position != json.length()) {
            throw reader.error();
        }
        return value;
    }

    private Object value() {
        skipSpace();
        final char c = peek();
        if (c == '{') {
            return map();
        }
        if (c == '[') {
            return list();
        }
        if (c == '"') {
            return string();
        }
        if (c == '-' || c >= '0' && c <= '9') {
            return number();
        }
        // Literals are matched as prefixes, so in "[truex]" the true is taken and the x fails at
        // the following separator check.
        if (text.startsWith("true", position)) {
            position += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", position)) {
            position += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", position)) {
            position += 4;
            return null;
        }
        throw error();
    }

    private Map<String, Object> map() {
        final Map<String, Object> map = new LinkedHashMap<>();
        position++;
        skipSpace();
        if (peek() == '}') {
            position++;
            return map;
        }
        while (true) {
            skipSpace();
            if (peek() != '"') {
                throw error();
            }
            final String key = string();
            skipSpace();
            expect(':');
            // A repeated key overwrites the earlier value but keeps the place of its first
            // appearance, as LinkedHashMap does on put.
            map.put(key, value());
            skipSpace();
            if (peek() == '}') {
                position++;
                return map;
            }
            expect(',');
        }
    }

    private List<Object> list() {
        final List<Object> list = new ArrayList<>();
        position++;
        skipSpace();
        if (peek() == ']') {
            position++;
            return list;
        }
        while (true) {
            list.add(value());
            skipSpace();
            if (peek() == ']') {
                position++;
                return list;
            }
            // A trailing comma, as in "[1,]", hands value a ']' and fails there.
            expect(',');
        }
    }

    private String string() {
        position++;
        final StringBuilder out = new StringBuilder();
        while (true) {
            final char c = next();
            if (c == '"') {
                return out.toString();
            }
            // Raw control characters must arrive escaped; a literal newline inside a string is
            // refused.
            if (c < 0x20) {
                throw error();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            final char escape = next();
            switch (escape) {
                case '"', '\\', '/' -> out.append(escape);
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (position + 4 > text.length()) {
                        throw error();
                    }
                    try {
                        // Each backslash-u escape yields one char, so a character beyond the Basic
                        // Multilingual Plane arrives as two surrogate escapes and is rebuilt by
                        // appending both.
                        out.append((char) Integer.parseInt(text.substring(position, position + 4), 16));
                    } catch (final NumberFormatException malformed) {
                        throw error();
                    }
                    position += 4;
                }
                default -> throw error();
            }
        }
    }

    private Object number() {
        final int start = position;
        if (peek() == '-') {
            position++;
        }
        final int digits = position;
        while (peek() >= '0' && peek() <= '9') {
            position++;
        }
        // A lone minus, or a leading zero followed by more digits, is refused: "-" and "01" fail,
        // while "0" and "-0" parse, the latter as Long 0. The charAt call runs only once at least
        // one digit has been read.
        if (position == digits || text.charAt(digits) == '0' && position - digits > 1) {
            throw error();
        }
        boolean whole = true;
        if (peek() == '.') {
            whole = false;
            position++;
            fraction();
        }
        if (peek() == 'e' || peek() == 'E') {
            whole = false;
            position++;
            if (peek() == '+' || peek() == '-') {
                position++;
            }
            // fraction also reads the exponent digits and requires at least one, so "1e" and "1e+"
            // fail while "12.5e3" becomes Double 12500.0.
            fraction();
        }
        final String number = text.substring(start, position);
        try {
            return whole ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        } catch (final NumberFormatException outOfRange) {
            // A whole number past long's range, such as 9223372036854775808, makes Long.parseLong
            // throw and is reported with its text rather than a position.
            throw new IllegalArgumentException("JSON number is out of range: " + number);
        }
    }

    private void fraction() {
        final int digits = position;
        while (peek() >= '0' && peek() <= '9') {
            position++;
        }
        if (position == digits) {
            throw error();
        }
    }

    private void skipSpace() {
        while (position < text.length() && " \t\r\n".indexOf(text.charAt(position)) >= 0) {
            position++;
        }
    }

    private void expect(final char c) {
        if (next() != c) {
            throw error();
        }
    }

    private char peek() {
        return position < text.length() ? text.charAt(position) : '\0';
    }

    private char next() {
        if (position >= text.length()) {
            throw error();
        }
        return text.charAt(position++);
    }

    /**
     * The exception is built rather than thrown, so callers write throw error() and the compiler
     * sees each branch end.
     */
    private IllegalArgumentException error() {
        return new IllegalArgumentException("Malformed JSON at character " + position + ".");
    }
}
