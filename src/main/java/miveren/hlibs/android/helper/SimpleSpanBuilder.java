/*
 * Accumulates plain text while recording which spans cover which appended pieces, then produces a
 * SpannableStringBuilder. append must be called before build. Each SpanSection stores the text
 * length at the moment its piece was added. build turns those offsets into span ranges over the
 * final string.
 */
package miveren.hlibs.android.helper;

import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class SimpleSpanBuilder {
    private StringBuilder stringBuilder;
    private List<SpanSection> spanSections;

    public SimpleSpanBuilder() {
        stringBuilder = new StringBuilder();
        spanSections = new ArrayList<>();
    }

    /**
     * The start offset is taken before appending. After append("Hi ") and append("there", bold),
     * the bold section therefore starts at 3. Text with no spans adds no section.
     */
    public SimpleSpanBuilder append(String text, ParcelableSpan... spans) {
        if (spans != null && spans.length >0) {
            SpanSection spanSection = new SpanSection(text, stringBuilder.length(), spans);
            spanSections.add(spanSection);
        }
        stringBuilder.append(text);

        return this;
    }

    /**
     * Each span covers [start, start + text length), for example 3 to 8 for "there".
     * INCLUSIVE_EXCLUSIVE makes text inserted at the start take the span, but not text inserted at
     * the end.
     */
    public SpannableStringBuilder build() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder.toString());

        for (SpanSection spanSection : spanSections) {
            for (ParcelableSpan span : spanSection.spans) {
                spannableStringBuilder.setSpan(span, spanSection.start, spanSection.start + spanSection.text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        return spannableStringBuilder;
    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }
}
