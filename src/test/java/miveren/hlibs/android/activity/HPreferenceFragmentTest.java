/*
 * Hosts a preference fragment in an HActivity and checks three things: moving in and out of nested
 * screens, registered button actions, and the permission callback. Screens builds a root screen
 * holding one nested screen and two plain entries, and Host adds it to its content view. The setUp
 * step attaches a title listener that collects every reported title into titles. Clicks go through
 * Rows.click on the fragment's list. Permission results are fed back through the host's
 * onRequestPermissionsResult.
 */
package miveren.hlibs.android.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import miveren.hlibs.android.Rows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HPreferenceFragmentTest {
    /** Root "Root" holding a nested screen "Nested" (with one entry) and two buttons. */
    public static class Screens extends HPreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle state, String rootKey) {
            // Every screen and entry is made from the preference manager's context, so they belong
            // to this fragment's hierarchy.
            Context c = getPreferenceManager().getContext();
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(c);
            root.setTitle("Root");
            PreferenceScreen nested = getPreferenceManager().createPreferenceScreen(c);
            nested.setTitle("Nested");
            root.addPreference(nested);
            nested.addPreference(entry(c, "deep", "Deep"));
            root.addPreference(entry(c, "open", "Open"));
            root.addPreference(entry(c, "run", "Run"));
            // Set only after the whole tree is built, so the list shows the nested screen and both
            // entries.
            setPreferenceScreen(root);
        }

        private static Preference entry(Context c, String key, String title) {
            Preference p = new Preference(c);
            p.setKey(key);
            p.setTitle(title);
            return p;
        }

        /**
         * Does nothing; no test here reacts to stored values.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {}
    }

    /** Hosts the fragment as the app's settings screen does. */
    public static class Host extends HActivity {
        /**
         * Created with the activity so tests can reach the fragment as host.screens.
         */
        Screens screens = new Screens();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // commitNow attaches the fragment before setup() returns, so its list view exists for
            // the first click.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, screens).commitNow();
        }
    }

    private Host host;
    private final List<String> titles = new ArrayList<>();

    @Before
    public void openSettings() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Each title the fragment reports is appended in order, which the first test checks in
        // full.
        host.screens.TitleChange(titles::add);
    }

    @Test
    public void nestedScreenReportsItsTitleAndHomeOrBackStepOutThenFinish() {
        // Entering the nested screen and pressing home both report a title, and the host stays
        // open.
        Rows.click(host.screens.getListView(), "Nested");
        assertEquals("Nested", host.screens.getPreferenceScreen().getTitle());
        shadowOf(host).clickMenuItem(android.R.id.home);
        assertEquals("Root", host.screens.getPreferenceScreen().getTitle());
        assertFalse(host.isFinishing());

        Rows.click(host.screens.getListView(), "Nested");
        // Back steps out just as home does; titles now hold the entries in, out, in, out.
        host.screens.pressBack();
        assertEquals(Arrays.asList("Nested", "Root", "Nested", "Root"), titles);
        assertFalse(host.isFinishing());
        // Back at the root has nothing left to step out of, so it finishes the host.
        host.screens.pressBack();
        assertTrue(host.isFinishing());

        // A fresh host opened at its root closes on home straight away.
        Host other = Robolectric.buildActivity(Host.class).setup().get();
        shadowOf(other).clickMenuItem(android.R.id.home); // home at the root closes the screen
        assertTrue(other.isFinishing());
    }

    @Test
    public void registerButtonOpensTheClassOrRunsTheAction() {
        List<String> ran = new ArrayList<>();
        // The class form starts that activity on click, and the lambda form receives the clicked
        // preference, whose key is recorded.
        host.screens.registerButton("open", HChangesActivity.class);
        host.screens.registerButton("run", p -> ran.add(p.getKey()));
        Rows.click(host.screens.getListView(), "Open");
        Rows.click(host.screens.getListView(), "Run");
        assertEquals(HChangesActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Arrays.asList("run"), ran);
    }

    @Test
    public void setPermissionsReportsDeniedPositionsThenZero() {
        List<Integer> got = new ArrayList<>();
        // The callback collects every value reported for this request.
        host.screens.setPermissions(new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION}, got::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // RECORD_AUDIO is denied and is first in the array, so it is reported as 1; the trailing 0
        // ends the report.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        assertEquals(Arrays.asList(1, 0), got);

        got.clear(); // all held: 0 at once
        // With both permissions already held, no denied position exists and only 0 is reported.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, ACCESS_FINE_LOCATION);
        host.screens.setPermissions(new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION}, got::add);
        assertEquals(Arrays.asList(0), got);
    }
}
