/*
 * Exercises FlatJson.parse, a reader for single-level JSON objects, and checks which parsed values
 * ClientUpdater.integer accepts as whole numbers. Unusable values and malformed text are expected
 * to fail with an IllegalArgumentException.
 */
package pl.elnevex.migration.desktop.distribution;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UpdatePolicyTest {
    @Test
    void wholeNumbersPassTheUpdaterAndStringsStayStrings() {
        // Unicode and slash escapes are decoded inside strings, and a null value still leaves its
        // key in the map.
        Map<String, Object> policy = FlatJson.parse(
                "{ \"latestClientBuild\": 11, \"apiVersion\":1, \"sha256\":\"ab\\u0063\", \"downloadUrl\":\"https:\\/\\/x.example\\/c.jar\", \"note\":null }");
        assertEquals(11L, ClientUpdater.integer(policy, "latestClientBuild"));
        assertEquals(1L, ClientUpdater.integer(policy, "apiVersion"));
        assertEquals("abc", String.valueOf(policy.get("sha256")));
        assertEquals("https://x.example/c.jar", String.valueOf(policy.get("downloadUrl")));
        assertTrue(policy.containsKey("note"));
    }

    @Test
    void otherValuesFailTheUpdatersCheck() {
        // The updater's check refuses a fractional number, a quoted number, zero, a boolean and an
        // absent key.
        Map<String, Object> policy = FlatJson.parse("{\"a\":1.0,\"b\":\"1\",\"c\":0,\"d\":true}");
        for (String key : new String[]{"a", "b", "c", "d", "missing"})
            assertThrows(IllegalArgumentException.class, () -> ClientUpdater.integer(policy, key), key);
    }

    @Test
    void malformedTextThrows() {
        // Each text breaks one rule: empty, unclosed, trailing comma, text after the object, an
        // array value, a leading zero, an unquoted key, an unterminated string.
        for (String text : new String[]{"", "{", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":[1]}", "{\"a\":01}", "{a:1}", "{\"a\":\"x}"})
            assertThrows(IllegalArgumentException.class, () -> FlatJson.parse(text), text);
    }
}
