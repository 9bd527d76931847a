/*
 * Checks the text helpers and Lang's Latin conversion by comparing fixed inputs with expected
 * outputs. The two tests share no state, and each assertion stands alone.
 */
package miveren.hlibs.java;

import static org.junit.Assert.*;

import org.junit.Test;

/** S and Lang: cutting, joining, links, numbers, translations and file-safe names. */
public class TextTest {
    private final S s = S.INSTANCE;

    @Test
    public void sCutsJoinsAndRecognisesText() {
        // Expects the empty pieces from the doubled and trailing dots to be left out, so "a.b.."
        // gives only two parts.
        assertArrayEquals(new String[]{"a", "b"}, S.split("a.b..", "."));
        // With a limit of 2, everything after the first dot is expected to stay whole, as "b.c".
        assertArrayEquals(new String[]{"a", "b.c"}, s.split("a.b.c", ".", 2));
        assertEquals("a-b", s.Joint(new String[]{"a", "b"}, "-"));
        assertArrayEquals(new String[]{"a", "b", "c"}, s.listSpilit("a;b,c", new String[]{";", ","}));
        assertEquals("key", S.getTo("key=value", "="));
        assertEquals("b", s.fromXtoY("a[b]c", "[", "]"));
        // Expects 2 for a padded, mixed-case text that contains both entries.
        assertEquals(2, s.indexInArray(new String[]{"sam", "samsung"}, " Samsung Galaxy "));

        assertEquals("https://site.com/a", s.fixLink("site.com/a"));
        // A link starting with ":/" is expected to get "http", while the bare host above gets
        // "https".
        assertEquals("http://x.org", s.fixLink(":/x.org"));
        assertFalse(s.isLink("just words"));
        assertTrue(s.isContainDigitOnly("1,2.3"));
        assertEquals("1,234,567", s.nice(1234567));
        // The text after [[vi]], up to the next [[ tag, is the expected answer; the next assertion
        // shows that a language with no tag falls back to the text before the first tag.
        assertEquals("Chào", s.translate("vi", "Hi[[vi]]Chào[[fr]]Salut"));
        assertEquals("Hi", s.translate("de", "Hi[[vi]]Chào"));
    }

    @Test
    public void langMakesFileSafeLatinNames() {
        assertEquals("duc anh", Lang.getLatinVie("Đức Anh"));
        // The spaces at the ends and the '!' are expected to go, the letters to be lowered and the
        // marks stripped, while the extension's dot stays.
        assertEquals("tieng viet.txt", Lang.getLatin8bitFileName("  Tiếng Việt.txt!"));
        assertEquals("", Lang.getLatin8bitFileName(""));
        // Builds 300 'a' characters by replacing the NULs of a fresh char array, and expects the
        // name cut to 250.
        assertEquals(250, Lang.getLatin8bitFileName(new String(new char[300]).replace('\0', 'a')).length());
    }
}
