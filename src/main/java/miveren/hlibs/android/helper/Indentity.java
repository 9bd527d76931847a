package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Identity of this install: a random string made on first use and kept in the app's private
 * preferences, so it stays the same between runs until the app data is cleared.
 */
public class Indentity {
    /**
     * Changing PREFS or KEY gives every install a new identity.
     */
    private static final String PREFS = "hn_indentity";
    private static final String KEY = "indentity";

    public static String getIndentity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY, null);
        if (id == null) {
            id = Random.getRandomString(16);
            // apply writes in the background, but later reads in this process already see the id.
            preferences.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
