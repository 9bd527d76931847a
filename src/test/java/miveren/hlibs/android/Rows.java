package miveren.hlibs.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: tap a list row as a user would; forget the storage chosen earlier in the process. */
public final class Rows {
    private Rows() {}

    /** Pending work run, then the list measured and laid out on a phone-sized screen. */
    public static <V extends View> V laidOut(V list) {
        // Pending main-looper work runs first so adapter changes are applied before measuring.
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Throws AssertionError unless some laid-out row holds a TextView, at any depth, showing
     * exactly text.
     */
    public static void click(RecyclerView list, String text) {
        laidOut(list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no row showing " + text);
    }

    private static boolean shows(View v, String text) {
        // contentEquals compares characters, so styled text with the same characters still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
