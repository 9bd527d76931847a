/*
 * GetUpdate is tested against a local UpdateServer that serves a temporary folder, with HostRoute
 * sending updates.example to its HTTPS port. Each test writes an index, manifest or apk file under
 * apps and starts a check or the update dialog. It then waits with idleUntil until the callback, a
 * toast or an install session shows up. The server's seen list gives the request paths in order.
 * setUp reads the installed versionCode so that indexes can be written one above it or equal to
 * it.
 */
package miveren.hlibs.android.update;

import static miveren.hlibs.java.Await.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.StorageTest;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import updateserver.UpdateServer;

/** The updater against the update server stand-in, reached as its default server's host. */
@RunWith(RobolectricTestRunner.class)
// See NetTest: the stand-ins' certificate is trusted through the JDK's TLS.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GetUpdateTest {
    /**
     * Every link the tests expect is built from this base, so it must match the host routed in
     * setUp and the apps folder under the served root.
     */
    private static final String SERVER = "https://updates.example/apps";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String pkg = app.getPackageName();
    private UpdateServer server;
    private File apps;
    private int installed;

    @Before
    public void setUp() throws Exception {
        // The server serves www, so a request for /apps/... maps to files under apps. The two
        // folders made here hold the files the tests write later.
        apps = new File(tmp.newFolder("www"), "apps");
        new File(apps, "fdroid/repo").mkdirs();
        new File(apps, pkg + "/apk").mkdirs();
        server = new UpdateServer(apps.getParentFile()).start();
        HostRoute.to("updates.example", server.httpsPort(), server.keystore, UpdateServer.PASSWORD);
        // This is the versionCode of the test app itself, which the index and manifest versions
        // are compared against.
        installed = app.getPackageManager().getPackageInfo(pkg, 0).versionCode;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void write(String path, String text) throws Exception {
        Files.write(new File(apps, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** What updateCheck of packageName tells its callback when the server holds this index. */
    private String check(GetUpdate updater, String packageName, String index) throws Exception {
        // The index is stored under a name ending in ?packageName, and the assertions expect the
        // request for /apps/?packageName to be answered with it.
        write("index.html?" + packageName, index);
        AtomicReference<String> result = new AtomicReference<>();
        // The flag and the link are joined with a space, so a single string comparison checks
        // both.
        updater.updateCheck(app, packageName, (newer, link) -> result.set(newer + " " + link));
        // idleUntil keeps running the main looper until the callback has fired, and fails after 10
        // s.
        idleUntil(() -> result.get() != null);
        return result.get();
    }

    private static String index(int versionCode) {
        // Only versionCode varies between tests. The versionName and apkName fixed here make up
        // the expected update version and apk link.
        return "{\"versionCode\":" + versionCode + ",\"versionName\":\"9.9\",\"apkName\":\"antigoo.apk\"}";
    }

    @Test
    public void updateCheckComparesTheIndexVersionCode() throws Exception {
        String apk = SERVER + "/fdroid/repo/antigoo.apk";
        GetUpdate updater = GetUpdate.Companion.Build();
        // One build above the installed app reads as newer, and the link is SERVER/fdroid/repo
        // followed by the index's apkName.
        assertEquals("true " + apk, check(updater, pkg, index(installed + 1)));
        assertEquals("9.9", updater.getUpdateVersion());
        // seen.get(0) is the first request of the test, the index fetch.
        assertEquals("/apps/?" + pkg, server.seen.get(0).path);
        // An equal versionCode is not newer, but the link to the apk is still given.
        assertEquals("false " + apk, check(GetUpdate.Companion.Build(), pkg, index(installed)));
        // An unreadable index reads as versionCode 0; a package not installed ends with no link.
        assertEquals("false " + SERVER + "/fdroid/repo/", check(GetUpdate.Companion.Build(), pkg, "<html>busy</html>"));
        assertEquals("false ", check(GetUpdate.Companion.Build(), "org.not.installed", index(2)));
    }

    @Test
    public void oldUpdateCheckReadsManifestJson() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // The manifest names the build, the apk file and the version, and the older check reads it
        // from pkg/apk.
        write(pkg + "/apk/manifest.json", "{\"build\":" + (installed + 1) + ",\"src\":\"app-2.apk\",\"version\":\"2.0\"}");
        GetUpdate updater = GetUpdate.Companion.Build();
        // The two-argument updateCheck checks this app's own package. The link comes out as
        // SERVER/pkg/apk/ followed by the manifest's src.
        updater.updateCheck(app, (newer, link) -> result.set(newer + " " + link));
        idleUntil(() -> result.get() != null);
        assertEquals("true " + SERVER + "/" + pkg + "/apk/app-2.apk", result.get());
        assertEquals("2.0", updater.getUpdateVersion());

        // No newer build: the callback is not called.
        result.set(null);
        write(pkg + "/apk/manifest.json", "{\"build\":" + installed + ",\"src\":\"app-2.apk\",\"version\":\"2.0\"}");
        GetUpdate.Companion.Build().updateCheck(app, (newer, link) -> result.set(newer + " " + link));
        // No callback will ever arrive to wait on, so the test waits for the second request to
        // reach the server instead. It then sleeps 300 ms for the reply to be handled off the main
        // thread, and idles once so that any posted callback would run before the null check.
        idleUntil(() -> server.seen.size() == 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.get());
    }

    @Test
    public void showThenUpdateDownloadsOverHttpsAndCommitsAnInstallSession() throws Exception {
        // 50,000 zero bytes stand as the apk to download.
        Files.write(new File(apps, "fdroid/repo/antigoo.apk").toPath(), new byte[50_000]);
        GetUpdate updater = GetUpdate.Companion.Build();
        // The check runs first so the updater holds the newer version and link before the dialog
        // is shown.
        check(updater, pkg, index(installed + 1));
        // show only starts the dialog activity. The test builds that activity itself from the next
        // intent the app started.
        updater.show(app, pkg, "9.9");
        ActivityController<GetUpdate> controller = Robolectric.buildActivity(GetUpdate.class, shadowOf(app).getNextStartedActivity()).setup();
        GetUpdate dialog = controller.get();
        // The title is the update_beta string, a space and the version passed to show.
        assertEquals(app.getString(R.string.update_beta) + " 9.9", dialog.getTitle().toString());
        dialog.findViewById(R.id.btnUpdate).performClick();

        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The download runs off the main thread, so the test waits until an install session
        // exists.
        idleUntil(() -> !installer.getAllSessions().isEmpty());
        // Request 0 was the index, so request 1 must be the apk download.
        assertEquals("/apps/fdroid/repo/antigoo.apk", server.seen.get(1).path);
        // Committed: Robolectric's installer reports back at once through GetUpdate's status
        // intent, without the status the system fills in; here it is filled in as success.
        Intent status = shadowOf(app).getNextStartedActivity();
        assertEquals(GetUpdate.class.getName(), status.getComponent().getClassName());
        // Delivering the status intent with STATUS_SUCCESS filled in should end in the success
        // toast and a finishing dialog.
        controller.newIntent(status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("Install succeeded!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aDownloadThatCannotBeMovedIsNotInstalled() throws Exception {
        Files.write(new File(apps, "fdroid/repo/antigoo.apk").toPath(), new byte[50_000]);
        StorageTest.forgetStorage(); // downloads to the first SD path, then moves to download.apk there
        new File(app.getExternalFilesDir(null), "download.apk/in-use").mkdirs(); // a folder holds the name
        // showAlt is given the apk link directly, so no index check comes before it.
        GetUpdate.Companion.Build().showAlt(app, SERVER + "/fdroid/repo/antigoo.apk", pkg, null);
        GetUpdate dialog = Robolectric.buildActivity(GetUpdate.class, shadowOf(app).getNextStartedActivity()).setup().get();
        dialog.findViewById(R.id.btnUpdate).performClick();
        // The failure surfaces only as a toast, so the test waits for one to appear.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.hn_download_failed), ShadowToast.getTextOfLatestToast());
        // A download that cannot be moved into place never opens an install session.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void showAltInstallsAnotherPackageAndAFailedDownloadOffersResume() throws Exception {
        // missing.apk is not on the server, so the download fails, and the package is not this
        // app.
        GetUpdate.Companion.Build().showAlt(app, SERVER + "/fdroid/repo/missing.apk", "org.other.app", null);
        GetUpdate dialog = Robolectric.buildActivity(GetUpdate.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Button update = dialog.findViewById(R.id.btnUpdate);
        // For a package other than this app, the button reads as install.
        assertEquals(app.getString(R.string.hn_install), update.getText().toString());
        update.performClick();
        // The wait ends once the button is visible. After that its text must have turned to
        // resume, and the failure toast must have been shown.
        idleUntil(() -> update.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.hnresume), update.getText().toString());
        assertEquals(app.getString(R.string.hn_download_failed), ShadowToast.getTextOfLatestToast());
        // seen.get(0) is the only request: the failed apk download.
        assertEquals("/apps/fdroid/repo/missing.apk", server.seen.get(0).path);
    }
}
