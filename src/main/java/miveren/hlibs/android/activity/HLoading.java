/*
 * Activity base that applies a locale chosen at runtime to each activity whose base context is
 * attached after the choice.
 */
package miveren.hlibs.android.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import miveren.hlibs.android.helper.ContextWrapper;

import java.util.Locale;

/**
 * Hỗ trợ locale cho apps
 */
public class HLoading extends AppCompatActivity {
    /**
     * Static, so the choice is shared by all subclasses until the process ends; null keeps the
     * system locale.
     */
    public static Locale mLocale;

    @Override
    public final void attachBaseContext(Context newBase) {
        if (mLocale != null) {
            super.attachBaseContext(ContextWrapper.wrap(newBase, mLocale));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    public void setLang(String lang) {
        // An empty tag or _system leaves any earlier choice in place rather than clearing it; any
        // other tag also becomes the JVM default locale.
        if (!"".equals(lang) && !"_system".equals(lang)) {
            mLocale = Locale.forLanguageTag(lang);
            Locale.setDefault(mLocale);
        }
    }
}
