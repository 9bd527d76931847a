package miveren.hlibs.android.models;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import miveren.hlibs.android.daynight.DayNightConfig;

/**
 * The settings the user kept: the night mode saved through DayNightConfig.setMode.
 */
public class UserConfigs {
    /**
     * One of the AppCompatDelegate.MODE_NIGHT_* values.
     */
    public int nightMode;

    /**
     * Reads the kept settings and puts the night mode back in force; with nothing kept the mode in
     * force stays as it is.
     */
    public static UserConfigs getConfig(Context context) {
        UserConfigs configs = new UserConfigs();
        // Defaults to the mode in force, so with nothing saved setDefaultNightMode gets the same
        // value back.
        configs.nightMode = context.getSharedPreferences(DayNightConfig.PREFS, Context.MODE_PRIVATE)
                .getInt(DayNightConfig.KEY_MODE, DayNightConfig.getConfigMode());
        AppCompatDelegate.setDefaultNightMode(configs.nightMode);
        return configs;
    }
}
