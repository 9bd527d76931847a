package miveren.hlibs.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowLooper;

/** Test helpers: tap a list row as a user would; forget the storage chosen earlier in the process. */
public final class Rows {
    private Rows() {}

    public static void click(RecyclerView list, String text) {
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++)
            if (shows(list.getChildAt(i), text)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no row showing " + text);
    }

    /** StorageHelper keeps the chosen storage in statics; a test starts as a fresh process would. */
    public static void forgetStorageChoice() throws ReflectiveOperationException {
        for (String name : new String[]{"SDPath", "path_index"}) {
            java.lang.reflect.Field f = miveren.hlibs.android.helper.StorageHelper.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("SDPath") ? "" : -1);
        }
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
