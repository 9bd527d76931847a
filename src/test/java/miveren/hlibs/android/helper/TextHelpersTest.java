/*
 * Checks the length and character set of random digit and alphanumeric strings, that directory
 * paths gain exactly one trailing slash, and that SimpleSpanBuilder attaches each piece's spans to
 * that piece alone.
 */
package miveren.hlibs.android.helper;

import static org.junit.Assert.*;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Random, Path and SimpleSpanBuilder. */
@RunWith(RobolectricTestRunner.class)
public class TextHelpersTest {
    @Test
    public void randomStringsAndDirectoryPaths() {
        assertTrue(Random.getRandomNum(6).matches("[0-9]{6}"));
        assertTrue(Random.getRandomString(40).matches("[0-9A-Za-z]{40}"));
        assertEquals("a/b/", Path.ensureDirectoryPath("a/b"));
        assertEquals("a/b/", Path.ensureDirectoryPath("a/b/"));
        // An empty path stays empty instead of becoming a lone slash.
        assertEquals("", Path.ensureDirectoryPath(""));
    }

    @Test
    public void spanBuilderCoversEachPieceWithItsSpans() {
        // Style value 1 is Typeface.BOLD.
        StyleSpan bold = new StyleSpan(1);
        UnderlineSpan line = new UnderlineSpan();
        SpannableStringBuilder text = new SimpleSpanBuilder().append("ab").append("cd", bold, line).append("e").build();
        assertEquals("abcde", text.toString());
        assertEquals(2, text.getSpanStart(bold));
        assertEquals(4, text.getSpanEnd(line));
        // Only the two spans given with "cd" exist over the whole text, so pieces appended without
        // spans add none.
        assertEquals(2, text.getSpans(0, 5, Object.class).length);
    }
}
