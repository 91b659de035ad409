package com.norvelin.engine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JsonTest {
    @Test
    public void readsNumbersNullsOrderAndEscapes() {
        Map<String, Object> value = JsonReader.object(
            " {\"z\":1,\"a\":-2.5,\"e\":1e3,\"count\":null,\"slots\":[null,\"x\",true],\"s\":\"\\\"\\\\\\/\\n\\u00e9\\ud83d\\ude00\",\"o\":{}} ");
        assertEquals(List.of("z", "a", "e", "count", "slots", "s", "o"), List.copyOf(value.keySet()));
        assertEquals(1L, value.get("z"));
        assertEquals(-2.5, value.get("a"));
        assertEquals(1000.0, value.get("e"));
        assertTrue(value.containsKey("count"));
        assertEquals(Arrays.asList(null, "x", true), value.get("slots"));
        assertEquals("\"\\/\n\u00e9\ud83d\ude00", value.get("s"));
        assertEquals(Map.of(), value.get("o"));
    }

    @Test
    public void rejectsMalformedText() {
        for (String bad : List.of("", "[1]", "{\"a\":1} x", "{\"a\":01}", "{\"a\":9223372036854775808}", "{\"a\":\"\\q\"}",
            "{\"a\":1,}", "{a:1}", "{\"a\":tru}", "{\"a\":\"open}")) {
            IllegalArgumentException failure = assertThrows(IllegalArgumentException.class, () -> JsonReader.object(bad));
            assertTrue(failure.getMessage() != null);
        }
    }

    @Test
    public void writesCompactTextInMapOrderSafeForScripts() {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("b", List.of("x", true));
        value.put("a", 1);
        value.put("c", null);
        value.put("x", 0.5);
        value.put("s", "a\"b\\\n\u2028\u0001");
        assertEquals("{\"b\":[\"x\",true],\"a\":1,\"c\":null,\"x\":0.5,\"s\":\"a\\\"b\\\\\\n\\u2028\\u0001\"}", JsonWriter.write(value));
        String journal = "{\"k\":[1,2.0,\"\\u2029\"],\"n\":null}";
        assertEquals(journal, JsonWriter.write(JsonReader.object(journal)));
    }
}
