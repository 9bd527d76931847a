package miveren.hlibs.android.daynight;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Night mode of the whole app: setMode puts a mode in force and keeps it in private preferences,
 * where UserConfigs.getConfig reads it back.
 */
public class DayNightConfig {
    /**
     * UserConfigs reads the same file and key; renaming either loses the saved mode.
     */
    public static final String PREFS = "_day_night";
    public static final String KEY_MODE = "_night_mode";

    /**
     * mode is one of the AppCompatDelegate.MODE_NIGHT_* values; running activities are recreated
     * by AppCompat when the mode changes.
     */
    public static void setMode(int mode, Context context) {
        // Stored before applying, so activities recreated by the change already find the new mode
        // saved.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_MODE, mode).apply();
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /**
     * The mode in force, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED until one is set.
     */
    public static int getConfigMode() {
        return AppCompatDelegate.getDefaultNightMode();
    }
}
