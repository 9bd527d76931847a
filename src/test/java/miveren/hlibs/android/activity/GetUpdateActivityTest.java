/*
 * Drives the beta updater end to end against a local HTTPS update server that setUp starts over a
 * temporary web root and routes a host name to. Each test writes a manifest or an APK under
 * apps/<package> in that root. It then calls betaCheck directly, or goes through getBeta and the
 * started intent via open(). Results are read from the server's seen request log and from toasts,
 * the progress bar and the size view. tearDown stops the server, and the next test's setUp starts
 * a new one.
 */
package miveren.hlibs.android.activity;

import static miveren.hlibs.java.Await.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.java.HostRoute;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import updateserver.UpdateServer;

/** The beta updater against the update server stand-in, reached as HNSV's own host. */
@RunWith(RobolectricTestRunner.class)
// See NetTest: the stand-ins' certificate is trusted through the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GetUpdateActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private File beta;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("www");
        // The folder mirrors the request path, so a file written here is served at
        // /apps/<package>/<name>, the path the download test asserts.
        beta = new File(root, "apps/" + app.getPackageName());
        beta.mkdirs();
        server = new UpdateServer(root).start();
        // Points the host name at this server's HTTPS port with its keystore, so requests to the
        // HNSV address are answered by it.
        HostRoute.to("apps.example", server.httpsPort(), server.keystore, UpdateServer.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void manifest(int build) throws Exception {
        // Writes a minimal manifest holding only the build number; build 5 gives {"build":5}.
        Files.write(new File(beta, "manifest-beta.json").toPath(), ("{\"build\":" + build + "}").getBytes(StandardCharsets.UTF_8));
    }

    private GetUpdateActivity open() {
        // getBeta only starts an intent; the test checks its update extra and then builds the
        // activity from that same intent, so the activity reads what production would hand it.
        GetUpdateActivity.getBeta(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GetUpdateActivity.HNSV + app.getPackageName() + "/app-beta.apk", started.getStringExtra(GetUpdateActivity.DEF_EXTRA_UPDATE));
        return Robolectric.buildActivity(GetUpdateActivity.class, started).setup().get();
    }

    @Test
    public void betaCheckToastsANewerBuildAndAsksOncePerMinute() throws Exception {
        // The installed versionCode is the reference point: the manifest at installed + 1 counts
        // as newer, and at installed it does not.
        int installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        manifest(installed + 1);
        GetUpdateActivity.betaCheck(app);
        // The check finishes asynchronously, so the test waits for a toast instead of asserting at
        // once.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Expected text is the new_beta string, a space, the build number and a space; with
        // versionCode 3 it starts with "<new_beta> 4 ".
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.new_beta) + " " + (installed + 1) + " "));

        // A second check inside the same minute must not reach the server; the sleep gives a stray
        // request time to arrive before seen is counted.
        GetUpdateActivity.betaCheck(app);
        Thread.sleep(300);
        assertEquals(1, server.seen.size());

        // A minute later it asks again; a build no newer than the installed one shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("_last_beta_checkupdate", System.currentTimeMillis() - 61_000).commit();
        // Cleared so the null check below sees only the outcome of the third check.
        ShadowToast.reset();
        manifest(installed);
        GetUpdateActivity.betaCheck(app);
        // Waits for the second request, then sleeps and drains the main looper so that any toast
        // posted from the answer would already be showing.
        idleUntil(() -> server.seen.size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void updateDownloadsTheBetaAndTheSignerCheckRefusesIt() throws Exception {
        // 100,000 bytes from the fixed seed 2 form no signed package, so the download completes
        // and the signer check must refuse the file.
        byte[] apk = new byte[100_000];
        new Random(2).nextBytes(apk);
        Files.write(new File(beta, "app-beta.apk").toPath(), apk);
        GetUpdateActivity activity = open();
        activity.findViewById(R.id.btnUpdate).performClick();
        // The activity finishes itself once the refusal is handled.
        idleUntil(activity::isFinishing);

        assertEquals("/apps/" + app.getPackageName() + "/app-beta.apk", server.seen.get(0).path);
        // Full progress and the formatted byte count show that the whole file arrived before it
        // was refused.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals(Storages.formatSize(apk.length), ((TextView) activity.findViewById(R.id.txtSize)).getText().toString());
        // Renamed from the cache name, then deleted by the refusal; the installer is never asked.
        String sd = StorageHelper.getFirstSDPath(app);
        assertFalse(new File(sd + "download_cache").exists());
        assertFalse(new File(sd + "/download.apk").exists());
        assertEquals(app.getString(R.string.hn_download_failed), ShadowToast.getTextOfLatestToast());
        // No installer intent was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // A 400,000 byte file plus a pause set on the server keeps the download running long
        // enough for Cancel to land mid-transfer.
        Files.write(new File(beta, "app-beta.apk").toPath(), new byte[400_000]);
        server.pauseMs = 50;
        GetUpdateActivity activity = open();
        activity.findViewById(R.id.btnUpdate).performClick();
        TextView size = activity.findViewById(R.id.txtSize);
        // The size text fills in once the download has started, which is the point at which to
        // cancel.
        idleUntil(() -> size.length() > 0);
        activity.findViewById(R.id.btnCancel).performClick();
        assertTrue(activity.isFinishing());

        File cache = new File(StorageHelper.getFirstSDPath(app) + "download_cache");
        // The partial cache file must be removed, and the server must have seen only the one
        // request.
        idleUntil(() -> !cache.exists() && server.seen.size() == 1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress below 100 shows the transfer stopped partway.
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() < 100);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadBringsTheButtonBackAsResume() throws Exception {
        // Nothing was written under the beta folder, so the download fails.
        GetUpdateActivity activity = open();
        Button update = activity.findViewById(R.id.btnUpdate);
        update.performClick();
        // The button hides while the download runs and comes back, relabelled, after the failure.
        assertEquals(View.GONE, update.getVisibility());
        idleUntil(() -> update.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.hnresume), update.getText().toString());
        assertEquals(app.getString(R.string.hn_download_failed), ShadowToast.getTextOfLatestToast());
    }
}
