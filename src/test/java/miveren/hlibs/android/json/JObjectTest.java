/*
 * Checks that JObject runs its constructor lambda on itself, drops a put it cannot hold instead of
 * throwing, reads a missing string key as empty, copies an object's fields by name through
 * fromObject, and round-trips through toString.
 */
package miveren.hlibs.android.json;

import static org.junit.Assert.*;

import org.junit.Test;

public class JObjectTest {
    public static class Plain {
        private final String city = "Hue";
        private final int zip = 53;
    }

    @Test
    public void jobjectTakesFieldsAndSwallowsBadPuts() throws Exception {
        JObject j = new JObject(o -> {
            o.put("a", 1);
            o.put("nan", Double.NaN); // JSON has no NaN: dropped, not thrown
        });
        assertEquals(1, j.getInt("a"));
        assertFalse(j.has("nan"));
        assertEquals("", j.getString("missing"));
        // Plain's fields are private and final, yet their names and values appear as keys.
        j.fromObject(new Plain());
        assertEquals("Hue", j.getString("city"));
        assertEquals(53, j.getInt("zip"));
        // Parsing the printed text gives back the same field, so toString emits valid JSON.
        assertEquals("Hue", new JObject(j.toString()).getString("city"));
    }
}
