/*
 * Immutable record of one appended piece: its text, start offset and spans, with the array kept as
 * passed.
 */
package miveren.hlibs.android.helper;

import android.text.ParcelableSpan;

public final class SpanSection {
    public final ParcelableSpan[] spans;
    public final String text;
    public final int start;

    public SpanSection(String text, int start, ParcelableSpan... spans) {
        this.spans = spans;
        this.text = text;
        this.start = start;
    }
}
