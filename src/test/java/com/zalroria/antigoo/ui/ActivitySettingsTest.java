/*
 * Opens the settings activity found by resolving the preferences intent. It clicks the first two
 * preference rows to turn the in-app notification and hide-navigation switches on, then off. After
 * each click it checks both App's static flags and the default shared preferences. Between the two
 * rounds it clears the flags and reruns App.onCreate to show the flags are reloaded from saved
 * values. Last, it presses the toolbar's navigation button and expects the screen to finish.
 */
package com.zalroria.antigoo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalroria.antigoo.App;
import com.zalroria.antigoo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, reached through APPLICATION_PREFERENCES: its switches drive App's flags. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    @Test
    public void switchesChangeFlagsAndSavedValuesAndNavigationCloses() {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ActivitySettings.class.getName(), found.activityInfo.name);
        // The resolved component is written into the intent so the intent handed to Robolectric
        // names the activity it builds.
        intent.setClassName(found.activityInfo.packageName, found.activityInfo.name);
        ActivitySettings screen = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();

        FragmentSettings fragment = (FragmentSettings) screen.getSupportFragmentManager().findFragmentById(R.id.layoutMain);
        RecyclerView list = fragment.getListView();
        // The preference list is laid out by hand so its rows exist as children that can be
        // clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app);
        String notify = app.getString(R.string.conf_inapp_notify), hideNav = app.getString(R.string.conf_hide_nav);

        // Row 0 is the in-app notification switch and row 1 the hide-navigation switch; both start
        // off, so one click turns each on.
        list.getChildAt(0).performClick();
        assertEquals(true, App.Companion.getINAPP_NOTIFY());
        assertEquals(true, saved.getBoolean(notify, false));
        assertEquals(false, App.Companion.getHIDE_NAV());
        list.getChildAt(1).performClick();
        assertEquals(true, App.Companion.getHIDE_NAV());
        assertEquals(true, saved.getBoolean(hideNav, false));

        // At start App takes the flags from what the settings saved.
        App.Companion.setINAPP_NOTIFY(false);
        App.Companion.setHIDE_NAV(false);
        app.onCreate();
        assertEquals(true, App.Companion.getINAPP_NOTIFY());
        assertEquals(true, App.Companion.getHIDE_NAV());

        // A second click flips both back off; getBoolean is asked with true as default, so a
        // missing key would fail the check.
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        assertEquals(false, App.Companion.getINAPP_NOTIFY());
        assertEquals(false, saved.getBoolean(notify, true));
        assertEquals(false, App.Companion.getHIDE_NAV());
        assertEquals(false, saved.getBoolean(hideNav, true));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // The navigation button is found by type among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(screen.isFinishing());
    }
}
