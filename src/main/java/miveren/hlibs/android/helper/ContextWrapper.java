/*
 * Builds a Context whose resources use a given Locale, for wrapping an activity's base context. On
 * API 24 and later it also makes a one-entry LocaleList the process default and the
 * configuration's locale list.
 */
package miveren.hlibs.android.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class ContextWrapper extends android.content.ContextWrapper {

    public ContextWrapper(Context base) {
        super(base);
    }

    /**
     * Modifies the configuration fetched from the context's resources. It then creates a new
     * configuration context from it and wraps that context. Both branches set the single locale;
     * only the N+ branch touches LocaleList.
     */
    public static ContextWrapper wrap(Context context, Locale locale) {
        final Configuration configuration = context.getResources().getConfiguration();
        final Context newBaseContext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            final LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);

            newBaseContext = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(locale);
            newBaseContext = context.createConfigurationContext(configuration);
        }

        return new ContextWrapper(newBaseContext);
    }

}
