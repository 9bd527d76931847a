/*
 * Tests the shared activity bases through small subclasses. The cases cover language switching
 * through HLoading, results from openActivity, and sync's order of background work then
 * main-thread work. They also cover permission requests with and without a wait and across
 * recreation, and opening the drawer from the home button. The rest check the status bar height,
 * scroll direction callbacks, the battery and overlay system screens, and goToActivity. Several
 * cases run identical checks on Plain and Main so both bases are held to the same behaviour.
 */
package miveren.hlibs.android.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.list.LazyCardViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/** The open bases HActivity, HMainActivity, HLoading and HRequestPermission, through minimal subclasses. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivitiesTest {
    /**
     * Adds nothing, so tests see HActivity's own behaviour.
     */
    public static class Plain extends HActivity {}

    /** A drawer holding a toolbar and a start-side menu, as an app's home screen has. */
    public static class Main extends HMainActivity {
        /**
         * Ids are generated once per class load so tests can find the drawer and toolbar made in
         * onCreate.
         */
        static final int DRAWER = View.generateViewId(), BAR = View.generateViewId();

        @Override
        protected void onCreate(Bundle state) {
            // The theme must be applied before super.onCreate to take effect; it has no action
            // bar, leaving that role to the Toolbar.
            setTheme(com.zalroria.antigoo.R.style.AppTheme_NoActionBar);
            super.onCreate(state);
            DrawerLayout drawer = new DrawerLayout(this);
            drawer.setId(DRAWER);
            Toolbar bar = new Toolbar(this);
            bar.setId(BAR);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the toolbar spans the width as the
            // drawer's content, and the next child, having START gravity, becomes the 200-pixel
            // drawer panel.
            drawer.addView(bar, new DrawerLayout.LayoutParams(-1, -2));
            drawer.addView(new TextView(this), new DrawerLayout.LayoutParams(200, -1, Gravity.START));
            setContentView(drawer);
        }
    }

    public static class Asker extends HRequestPermission {}

    @Test
    public void setLangMakesNewActivitiesResolveStringsInThatLocale() {
        // setLang is called on an HLoading instance; the locale it keeps in the static mLocale is
        // what later activities pick up, which is why finally clears it along with both default
        // locales.
        HLoading loading = Robolectric.buildActivity(HLoading.class).setup().get();
        Locale before = Locale.getDefault();
        try {
            loading.setLang("fr-CA"); // a tag with a region
            loading.setLang("_system"); // keeps the language already chosen
            // Both bases must resolve the framework's cancel label in French after the switch.
            assertEquals("Annuler", Robolectric.buildActivity(Plain.class).setup().get().getString(android.R.string.cancel));
            assertEquals("Annuler", Robolectric.buildActivity(Main.class).setup().get().getString(android.R.string.cancel));
        } finally {
            HLoading.mLocale = null;
            Locale.setDefault(before);
            LocaleList.setDefault(new LocaleList(before));
        }
    }

    /** Opens a screen twice through {@code open}: answered OK with data, then cancelled. */
    private static List<Intent> resultsOf(Activity activity, BiConsumer<Intent, List<Intent>> open) {
        List<Intent> got = new ArrayList<>();
        ShadowActivity shadow = shadowOf(activity);
        open.accept(new Intent(activity, HChangesActivity.class), got);
        // getNextStartedActivityForResult consumes the recorded start, so the second request is
        // found on the second call and each answer reaches its own request.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent("answer"));
        open.accept(new Intent(activity, HChangesActivity.class), got);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        return got;
    }

    @Test
    public void openActivityHandsTheResultOrNullWhenCancelled() {
        Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (List<Intent> got : Arrays.asList(
                resultsOf(plain, (i, sink) -> plain.openActivity(i, sink::add)),
                resultsOf(main, (i, sink) -> main.openActivity(i, sink::add)))) {
            // Each base must deliver exactly one callback per request: the returned intent on OK,
            // null on cancel.
            assertEquals(2, got.size());
            assertEquals("answer", got.get(0).getAction());
            assertNull(got.get(1));
        }
    }

    @Test
    public void syncRunsWorkOffTheMainThreadThenOnIt() throws Exception {
        Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (BiConsumer<Runnable, Runnable> sync : Arrays.<BiConsumer<Runnable, Runnable>>asList(plain::sync, main::sync)) {
            // Slot 0 records the thread that ran the work, slot 1 the thread that ran the
            // follow-up.
            Thread[] ran = new Thread[2];
            CountDownLatch worked = new CountDownLatch(1);
            sync.accept(() -> {
                ran[0] = Thread.currentThread();
                worked.countDown();
            }, () -> ran[1] = Thread.currentThread());
            // The work runs on another thread and can finish after sync returns, so the latch
            // waits for it.
            assertTrue(worked.await(5, TimeUnit.SECONDS));
            for (int i = 0; i < 500 && ran[1] == null; i++) { // runUI is posted once the work returns
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotSame(Looper.getMainLooper().getThread(), ran[0]);
            assertSame(Looper.getMainLooper().getThread(), ran[1]);
        }
    }

    @Test
    public void setPermissionsReportsDeniedPositionsThenZero() {
        // RECORD_AUDIO is granted beforehand, so only the two location permissions should be asked
        // for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        String[] wanted = {RECORD_AUDIO, ACCESS_FINE_LOCATION, "", ACCESS_COARSE_LOCATION};
        // Answers line up with the asked pair: fine location denied, coarse location granted.
        int[] deniedThenGranted = {PERMISSION_DENIED, PERMISSION_GRANTED};

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        List<Integer> got = new ArrayList<>();
        main.setPermissions(new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, got::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, deniedThenGranted);
        // Fine location, the denied permission, sits at index 1 of the array given, and 1 is
        // reported before the closing 0.
        assertEquals(Arrays.asList(1, 0), got);

        // HRequestPermission skips blank entries; with a wait only the closing 0 is delayed.
        for (int wait : new int[]{0, 400}) {
            Asker asker = Robolectric.buildActivity(Asker.class).setup().get();
            List<Integer> heard = new ArrayList<>();
            // The third argument is the delay in milliseconds before the closing 0 is sent.
            asker.setPermissions(wanted, heard::add, wait);
            asked = shadowOf(asker).getLastRequestedPermission();
            assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
            asker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, deniedThenGranted);
            assertEquals(wait == 0 ? Arrays.asList(1, 0) : Arrays.asList(1), heard);
            // Advancing the main looper by the wait releases the delayed 0; with wait 0 nothing
            // more arrives.
            ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
            assertEquals(Arrays.asList(1, 0), heard);
        }

        // Recreated while the system asks: the answer reaches a screen that holds no callback.
        ActivityController<Asker> turned = Robolectric.buildActivity(Asker.class).setup();
        // These answers only need to be delivered without error; got is cleared before it is
        // checked again.
        turned.get().setPermissions(wanted, got::add);
        // The last Asker request is reused as the system's answer to a newly created instance that
        // never asked.
        turned.recreate().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, deniedThenGranted);
        ActivityController<Main> turnedMain = Robolectric.buildActivity(Main.class).setup();
        turnedMain.get().setPermissions(new String[]{ACCESS_COARSE_LOCATION}, got::add);
        // Main gets the same treatment after recreation.
        turnedMain.recreate().get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, deniedThenGranted);

        // Nothing left to ask: 0 at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        got.clear();
        // Both permissions are now granted, so nothing is requested and 0 is reported during the
        // call itself.
        Robolectric.buildActivity(Asker.class).setup().get().setPermissions(new String[]{RECORD_AUDIO, ACCESS_FINE_LOCATION}, got::add);
        assertEquals(Arrays.asList(0), got);
    }

    @Test
    public void toolbarAndDrawerLayoutOpenTheDrawerOnHome() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // initToolbar and setDrawerLayout take view ids; Main created views with these ids in
        // onCreate.
        main.initToolbar(Main.BAR);
        main.setDrawerLayout(Main.DRAWER);
        Toolbar bar = main.findViewById(Main.BAR);
        ImageButton home = null;
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) home = (ImageButton) bar.getChildAt(i);
        // The home button is the toolbar's ImageButton child; clicking it must open the drawer.
        home.performClick();
        Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
        DrawerLayout drawer = new DrawerLayout(plain);
        drawer.setId(Main.DRAWER);
        drawer.addView(new TextView(plain), new DrawerLayout.LayoutParams(200, -1, Gravity.START));
        plain.setContentView(drawer);
        plain.setDrawerLayout(Main.DRAWER);
        // Plain gets an equivalent drawer built here and is driven through onOptionsItemSelected
        // with android.R.id.home, the id the home button reports.
        plain.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        for (int frame = 0; frame < 60; frame++) { // drawing runs the drawer's slide
            main.getWindow().getDecorView().draw(new android.graphics.Canvas());
            plain.getWindow().getDecorView().draw(new android.graphics.Canvas());
            // Each pass advances the looper by 16 ms, about one frame, so 60 passes give the slide
            // roughly a second.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertTrue(main.getDrawer().isDrawerOpen(GravityCompat.START));
        assertTrue(plain.getDrawer().isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void statusBarHeightIsReadWithoutANavigationBar() {
        Resources system = Resources.getSystem();
        // The expectation holds only on a configuration without a navigation bar; the value
        // compared is the framework's status_bar_height dimension.
        assertFalse(system.getBoolean(system.getIdentifier("config_showNavigationBar", "bool", "android")));
        int bar = system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(bar > 0);
        // Both bases must return exactly the framework's value.
        assertEquals(bar, Robolectric.buildActivity(Plain.class).setup().get().getStatusBarHeight());
        assertEquals(bar, Robolectric.buildActivity(Main.class).setup().get().getStatusBarHeight());
    }

    @Test
    public void bindScrollCallsWhenDownThenWhenUp() {
        Plain plain = Robolectric.buildActivity(Plain.class).setup().get();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        for (Activity activity : Arrays.asList(plain, main)) {
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            // Fifty empty cards in a list 300 pixels tall give enough content to scroll far in
            // both directions.
            list.setAdapter(new LazyCardViewAdapter<>(new ArrayList<>(Collections.nCopies(50, "")), R.layout.hn_lazy_cardview, (v, i, o) -> {}));
            List<String> calls = new ArrayList<>();
            if (activity == plain) plain.bindScroll(list, () -> calls.add("down"), () -> calls.add("up"));
            else main.bindScroll(list, () -> calls.add("down"), () -> calls.add("up"));
            list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 400, 300);
            list.scrollBy(0, 5); // a jitter: nothing
            list.scrollBy(0, 200);
            list.scrollBy(0, 200); // still going down: no second call
            // Reversing by 100 pixels reports up once.
            list.scrollBy(0, -100);
            assertEquals(Arrays.asList("down", "up"), calls);
            list.scrollBy(0, 10000); // at the bottom
            // After reaching the bottom, the most recent call must be up.
            assertEquals("up", calls.get(calls.size() - 1));
        }
    }

    @Test
    public void batteryAndOverlayRequestsStartTheirSystemScreens() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Asker asker = Robolectric.buildActivity(Asker.class).setup().get();
        // With overlays disallowed and the app not exempt from battery optimization, both request
        // methods start their settings screens and requestBatteryOptimization returns false.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(main.requestBatteryOptimization());
        main.requestOverlay();
        assertFalse(asker.requestBatteryOptimization());
        asker.requestOverlay();
        List<String> started = new ArrayList<>();
        // All four starts, including those made from Asker, are read back through main's shadow.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) started.add(i.getAction() + " " + i.getData());
        String pkg = " package:" + main.getPackageName(), overlay = Settings.ACTION_MANAGE_OVERLAY_PERMISSION + pkg,
                battery = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + pkg;
        // Calls went battery then overlay from main, then the same from Asker; read latest first,
        // that gives overlay, battery, overlay, battery.
        assertEquals(Arrays.asList(overlay, battery, overlay, battery), started); // latest first

        // Already exempt, overlays allowed: nothing is started.
        shadowOf(main.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        ShadowSettings.setCanDrawOverlays(true);
        // Once exempt, requestBatteryOptimization returns true for both screens.
        assertTrue(main.requestBatteryOptimization() && asker.requestBatteryOptimization());
        main.requestOverlay();
        asker.requestOverlay();
        // Neither call may have started any screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void goToActivityStartsTheNextScreenAndFinishes() {
        Asker asker = Robolectric.buildActivity(Asker.class).setup().get();
        asker.goToActivity(HChangesActivity.class);
        // The started intent is read back to check both its target class and the no-animation
        // flag.
        Intent next = shadowOf(asker).getNextStartedActivity();
        assertEquals(HChangesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(asker.isFinishing());
    }
}
