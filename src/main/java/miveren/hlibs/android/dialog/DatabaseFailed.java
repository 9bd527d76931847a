package miveren.hlibs.android.dialog;

import android.content.Context;

import miveren.hlibs.android.helper.Ui;

/**
 * Tells the user the database could not be opened and storage went back to internal. A toast,
 * since DbTable may hold any context and be built off the main thread.
 */
public class DatabaseFailed {

    /**
     * Callable from any thread; Ui moves the toast to the main thread.
     */
    public static void show(Context context) {
        Ui.showUiToast(context, "The database could not be opened. Storage went back to internal storage.", true);
    }
}
