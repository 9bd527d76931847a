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
                Object armed = new Object();
                component.setTag(armed);
                // Clears this click's flag after timeBetween milliseconds so a lone click expires,
                // unless a later click armed it again; a Handler built here needs the click thread's
                // looper.
                new Handler().postDelayed(() -> Ui.r(() -> {
                    if (component.getTag() == armed) component.setTag(null);
                }), timeBetween);
            }
        });
    }
}
