package miveren.hlibs.android.display;

import android.os.Handler;
import android.view.View;

import miveren.hlibs.android.helper.Ui;

/**
 * A second click within the window runs the action; the view tag is the armed flag, so the view's
 * tag must not be used for anything else.
 */
public class DoubleClick {

    public static void registerHandle(View component, Runnable runnable) {
        registerHandle(component, runnable, 350);
    }

    public static void registerHandle(View component, Runnable runnable, int timeBetween) {
        component.setOnClickListener(v -> {
            if (component.getTag() != null) {
                component.setTag(null);
                runnable.run();
            } else {
                component.setTag(true);
                // Clears the flag after timeBetween milliseconds so a lone click expires; a
                // Handler built here needs the click thread's looper.
                new Handler().postDelayed(() -> Ui.r(() -> component.setTag(null)), timeBetween);
            }
        });
    }
}
