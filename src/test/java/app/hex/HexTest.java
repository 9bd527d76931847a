/*
 * Checks the hex byte helpers: formatting keeps only the low eight bits of an int and prints two
 * uppercase digits, so 256 gives 0x00 and -1 gives 0xFF, while parsing accepts either case and
 * rejects non-hex text.
 */
package app.hex;

import static org.junit.Assert.*;

import org.junit.Test;

public class HexTest {
    @Test
    public void formatsAndParsesOneByte() {
        assertEquals("0x0A", FormatHexByte.instance.invoke(10));
        assertEquals("0xFF", FormatHexByte.instance.invoke(-1));
        assertEquals("0x00", FormatHexByte.instance.invoke(256));
        assertEquals((byte) -1, (byte) ParseHexByte.instance.invoke("ff"));
        assertEquals((byte) 0x1a, (byte) ParseHexByte.instance.invoke("1A"));
        assertThrows(NumberFormatException.class, () -> ParseHexByte.instance.invoke("zz"));
    }
}
