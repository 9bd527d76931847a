package miveren.hlibs.android.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Runs work on the main thread from any thread. r, runOnUI and runOnUi run at once when already
 * on the main thread; postOnUi always queues behind the work already posted.
 */
public class Ui {
    /**
     * Bound to the main looper when the class loads, so it works from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void r(Runnable runnable) {
        // Runs inline on the main thread, so callers there see the effect before r returns.
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else handler.post(runnable);
    }

    public static void runOnUI(Runnable runnable) {
        r(runnable);
    }

    public static void runOnUi(Runnable runnable) {
        r(runnable);
    }

    /**
     * For work that must run after the current main-thread task, even when called on the main
     * thread.
     */
    public static void postOnUi(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * isLong picks Toast.LENGTH_LONG, otherwise Toast.LENGTH_SHORT.
     */
    public static void showUiToast(Context context, String text, boolean isLong) {
        // The toast is built inside the runnable, on the main thread.
        r(() -> Toast.makeText(context, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show());
    }
}
