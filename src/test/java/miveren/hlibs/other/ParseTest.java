/*
 * Checks Parse's number, URL and boolean helpers, mostly on bad or empty input, where a given
 * default or zero is expected instead of an exception.
 */
package miveren.hlibs.other;

import static org.junit.Assert.*;

import org.junit.Test;

public class ParseTest {
    private final Parse.Companion p = Parse.Companion;

    @Test
    public void parsesNumbersFlagsAndUrlsWithDefaults() {
        // -2.5 is expected to become -3, while dToI below is expected to turn 2.9 into 2.
        assertEquals(-3, Parse.doubleToInt(-2.5));
        assertEquals(2, p.dToI(2.9));
        assertEquals("a+b%26c", p.toUrl("a b&c"));
        assertEquals("", p.toUrl(null));
        assertEquals(1.5, p.parseDoubleZero("1.5"), 0);
        assertEquals(0.0, p.parseDoubleZero("x"), 0);
        assertEquals(12, p.parseIntZero("12"));
        assertEquals(0, p.parseIntZero("12a"));
        // A decimal text is expected to fall back to the default 7, not to be truncated.
        assertEquals(7, p.parseInt("3.5", 7));
        // A value beyond the int range is expected back intact.
        assertEquals(9000000000L, p.parseLong("9000000000", 1));
        assertEquals(1L, p.parseLong("", 1));
        assertTrue(p.parseBoolean("TRUE"));
        assertTrue(p.parseBoolean(null, true));
        assertFalse(p.parseBoolean("False", true));
    }
}
