/*
 * Checks app screens under Robolectric: WebActivity loading a page or previewing HTML,
 * HChangesActivity showing the bundled change.txt, SettingActivity's theme switches, and the data
 * move SettingActivity runs after a storage is picked in StoragePicker. The theme test changes
 * AppCompat's process-wide default night mode. dayModeBack therefore clears AppCompat's tracked
 * activities and resets the mode after every test. The move tests use TwoVolumes for two external
 * volumes and seed files with write. They register free space on the target volume and then call
 * moveTo, which waits for the threads the mover starts.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import miveren.hlibs.R;
import miveren.hlibs.android.Rows;
import miveren.hlibs.android.helper.StorageTest;
import miveren.hlibs.android.dialog.StoragePicker;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import storagevolumes.TwoVolumes;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A night mode change recreates every activity AppCompat still tracks, in this process that
     * includes screens left open by earlier tests; those are forgotten first.
     */
    private static void forgetEarlierScreens() throws ReflectiveOperationException {
        // Reads AppCompat's private static set of tracked delegates by name; if the field is ever
        // renamed, getDeclaredField throws NoSuchFieldException and the test fails.
        Field tracked = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        tracked.setAccessible(true);
        ((Collection<?>) tracked.get(null)).clear();
    }

    @After
    public void dayModeBack() throws ReflectiveOperationException {
        // Forgetting comes first, so restoring the mode recreates none of this test's screens.
        forgetEarlierScreens();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
    }

    private WebActivity openWeb() {
        // Builds the screen from the next started intent, so each start call must be followed by
        // one openWeb or a later call gets an older intent.
        return Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void webActivityLoadsAPageOrPreviewsHtml() {
        WebActivity.start("http://127.0.0.1:9/help", "Help", app);
        WebActivity page = openWeb();
        WebView view = page.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1:9/help", shadowOf(view).getLastLoadedUrl());
        assertEquals("Help", page.getTitle().toString());
        // A loaded page runs with JavaScript on, while the HTML preview below has it off.
        assertTrue(view.getSettings().getJavaScriptEnabled());

        WebActivity.previewHtml("<b>news</b>", "News", app);
        WebActivity preview = openWeb();
        view = preview.findViewById(R.id.webview);
        // The preview goes through loadDataWithBaseURL rather than loadUrl, so its data and MIME
        // type are read from that record.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("<b>news</b>", html.data);
        assertEquals("text/html", html.mimeType);
        assertFalse(view.getSettings().getJavaScriptEnabled());
        assertEquals("News", preview.getTitle().toString());

        WebActivity.start("http://127.0.0.1:9/", app); // no title given: an empty one
        assertEquals("", openWeb().getTitle().toString());
    }

    @Test
    public void changesScreenShowsTheBundledChangeTxt() throws Exception {
        HChangesActivity changes = Robolectric.buildActivity(HChangesActivity.class).setup().get();
        try (InputStream in = app.getAssets().open("change.txt")) {
            // The view must match the asset decoded as UTF-8, byte for byte.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    ((TextView) changes.findViewById(R.id.htextview_changes)).getText().toString());
        }
        assertEquals("Changes", changes.getTitle().toString());
    }

    @Test
    public void themeSwitchesSetTheModeAndLockEachOther() throws ReflectiveOperationException {
        // Cleared before the screen is built, so mode changes recreate only screens opened here.
        forgetEarlierScreens();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SwitchCompat dark = settings.findViewById(R.id.sw_darktheme);
        SwitchCompat auto = settings.findViewById(R.id.sw_autotheme);
        // Dark on sets YES and disables auto; dark off sets NO and re-enables auto; auto on sets
        // AUTO_BATTERY and disables dark.
        dark.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertFalse(auto.isEnabled());
        dark.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertTrue(auto.isEnabled());
        auto.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY, AppCompatDelegate.getDefaultNightMode());
        assertFalse(dark.isEnabled());

        // Opened again, the screen shows the kept mode.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A new instance reads the kept mode: auto checked and dark locked.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.sw_autotheme)).isChecked());
        assertFalse(settings.findViewById(R.id.sw_darktheme).isEnabled());
    }

    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        // Each file holds its own name, so reading a moved copy proves it is the same file.
        return Files.writeString(new File(dir, name).toPath(), name).toFile();
    }

    /** Picks a storage in StoragePicker from SettingActivity and waits for the data to move. */
    private void moveTo(String storage, int index) throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.hn_btnChangeLocation).performClick();
        // The button starts the picker for a result, and the picker is built from that exact
        // intent.
        Intent asked = shadowOf(settings).getNextStartedActivityForResult().intent;
        StoragePicker picker = Robolectric.buildActivity(StoragePicker.class, asked).setup().get();
        // Picking a row by its label already stores the new path index before the settings screen
        // gets the result.
        Rows.click(picker.findViewById(R.id.hn_rv_list_storages), storage);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(index, StorageHelper.getPathIndex(app));

        // Threads are snapshotted before the result is delivered, so the loop below can find the
        // ones the mover starts.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The mover ends by asking the process to exit; its last step stays queued on the main
        // looper, which this test leaves unrun.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(10000);
    }

    /** Moves data from the second external storage to the first. */
    @Test
    @Config(shadows = TwoVolumes.class)
    public void dataMovesToThePickedStorage() throws Exception {
        StorageTest.forgetStorage();
        File[] files = app.getExternalFilesDirs(null), caches = app.getExternalCacheDirs();
        // The current storage is the second volume's files folder, with index 2.
        StorageHelper.setDefaultSDPath(app, files[1].getPath() + "/", 2);
        File note = write(files[1], "note.txt"), cached = write(caches[1], "c.bin");
        // Registers 1000 total, free and available blocks on volume 1, so the target has room for
        // the move.
        ShadowStatFs.registerStats(TwoVolumes.volume(1), 1000, 1000, 1000);
        // "Storage 1" is index 1, whose folders are files[0] and caches[0].
        moveTo("Storage 1", 1);

        assertEquals("note.txt", Files.readString(new File(files[0], "note.txt").toPath()));
        assertEquals("c.bin", Files.readString(new File(caches[0], "c.bin").toPath()));
        assertFalse(note.exists());
        assertFalse(cached.exists());
    }

    /** Moves the databases, backups, files and cache from internal storage to the second one. */
    @Test
    @Config(shadows = TwoVolumes.class)
    public void internalDataMovesWithItsDatabases() throws Exception {
        StorageTest.forgetStorage();
        // The move starts from internal storage, so databases and backups go along as well.
        StorageHelper.setDefaultToIntenal(app);
        File[] files = app.getExternalFilesDirs(null), caches = app.getExternalCacheDirs();
        File db = write(app.getDatabasePath("notes.db").getParentFile(), "notes.db");
        File backup = write(new File(new ShareStorage(app).getBackupFolder()), "b.bak");
        File note = write(app.getFilesDir(), "note.txt"), cached = write(app.getCacheDir(), "c.bin");
        ShadowStatFs.registerStats(TwoVolumes.volume(2), 1000, 1000, 1000);
        moveTo("Storage 2", 2);

        // On the target, databases and backups land in databases/ and backup/ under the files
        // folder, while cache goes to the cache folder.
        assertEquals("notes.db", Files.readString(new File(files[1], "databases/notes.db").toPath()));
        assertEquals("b.bak", Files.readString(new File(files[1], "backup/b.bak").toPath()));
        assertEquals("note.txt", Files.readString(new File(files[1], "note.txt").toPath()));
        assertEquals("c.bin", Files.readString(new File(caches[1], "c.bin").toPath()));
        // Every source file is gone once the move completes.
        for (File moved : new File[]{db, backup, note, cached}) assertFalse(moved.exists());
    }
}
