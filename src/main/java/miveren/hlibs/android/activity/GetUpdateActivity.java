/*
 * Checks a per-app remote beta manifest for a newer build, then downloads, verifies and hands a
 * beta APK to the system installer from a dialog-styled activity. betaCheck clears leftover
 * download files, then at most once a minute fetches the manifest and shows a toast when its build
 * number beats the installed versionCode. getBeta starts this activity with the APK URL and an
 * optional version code as extras. In onCreate, the update button either installs an existing
 * download.apk or downloads into a cache file through Net.getFile, renames it at 100 percent and
 * calls installApk, which accepts only an archive signed like the installed app.
 */
package miveren.hlibs.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import miveren.hlibs.R;
import miveren.hlibs.android.dialog.FixedDialog;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

@Deprecated
public class GetUpdateActivity extends FixedDialog {
    /**
     * Base address; each request appends the package name and a file name, so every app using this
     * class reads from its own folder.
     */
    public static final String HNSV = "https://apps.example/apps/";
    /**
     * Extra key carrying the full APK URL that onCreate passes to Net.getFile.
     */
    public static final String DEF_EXTRA_UPDATE = "DEF_EXTRA_UPDATE";
    /**
     * Extra key carrying the version code that the skip button stores; 0 hides the skip button.
     */
    private static final String DEF_EXTRA_VERSION = "DEF_EXTRA_VERSION";

    /**
     * Runs cleanUpCache on every call, then throttles the network check with a timestamp kept in
     * the default shared preferences.
     */
    public static void betaCheck(Context c) {
        cleanUpCache(c);
        //kiểm tra xem đã tới lúc thì hãy check update chưa theo từng app cình
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
        long last = 0;
        // If the stored value cannot be read as a long, the exception is swallowed and last stays
        // 0, so the check runs.
        try {
            last = preferences.getLong("_last_beta_checkupdate", 0);
        } catch (Exception e) {
        }
        // The window is 1000 * 60 = 60000 ms: with the last check at t, a call at t + 30000 does
        // nothing and one at t + 61000 fetches the manifest again.
        long current = System.currentTimeMillis();
        //lấy phút
        if (current - last > 1000 * 60) {
            //Check beta update!
            Net.getStringGET(HNSV + c.getPackageName() + "/manifest-beta.json", true, s -> {
                Ui.r(() -> {
                    try {
                        // Reads the integer field build from the manifest JSON; any parse or
                        // package lookup failure lands in the catch below and shows nothing.
                        int build = JSON.getInt(JSON.getJO(s), "build");
                        PackageManager pm = c.getPackageManager();
                        PackageInfo info = pm.getPackageInfo(c.getPackageName(), 0);
                        int version = info.versionCode;
                        // Only a strictly greater build announces an update; for example, build 42
                        // against installed 42 stays silent, while 43 shows the toast.
                        if (build > version) {
                            //Have build
                            String ms = c.getString(R.string.new_beta) + " " + build + " " + pm.getApplicationLabel(c.getApplicationInfo()) + " " + c.getString(R.string.update_avaiable);
                            Ui.showUiToast(c, ms, true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }, null);
            //Lưu lại thời gian mới nhất đã chek!
            preferences.edit().putLong("_last_beta_checkupdate", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Deletes the cache and APK left by an earlier download from the ShareStorage files area and,
     * below API 24 with path index 0, from the first SD path; delete results are ignored.
     */
    public static void cleanUpCache(Context c) {
        File downloadcache = new File(new ShareStorage(c).getFiles("download_cache"));
        File downloadapk = new File(new ShareStorage(c).getFiles("download") + ".apk");
        if (downloadcache.exists()) {
            downloadcache.delete();
        }
        if (downloadapk.exists()) {
            downloadapk.delete();
        }
        // Mirrors the download rule in onCreate: below API 24 with path index 0, the cache and APK
        // were written under the first SD path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && StorageHelper.getPathIndex(c) == 0) {
            String sddefault = StorageHelper.getFirstSDPath(c);
            // An empty SD path means there is no such folder to clean.
            if (!"".equals(sddefault)) {
                File exdownloadcache = new File(sddefault + "/download_cache");
                File exdownloadapk = new File(sddefault + "/download.apk");
                if (exdownloadcache.exists()) {
                    exdownloadcache.delete();
                }
                if (exdownloadapk.exists()) {
                    exdownloadapk.delete();
                }
            }
        }
    }

    /**
     * Starts the beta download with version code 0, which hides the skip button.
     */
    public static void getBeta(Context context) {
        getBeta(context, 0);
    }

    /**
     * NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK clears the target task
     * before it opens.
     */
    public static void getBeta(Context context, int versioncode) {
        Intent start = new Intent(context, GetUpdateActivity.class);
        start.putExtra(DEF_EXTRA_UPDATE, HNSV + context.getPackageName() + "/app-beta.apk");
        start.putExtra(DEF_EXTRA_VERSION, versioncode);
        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(start);
    }

    /**
     * True only when the archive parses, declares this app's package name, and its signature array
     * equals the installed one element by element; any lookup error is printed and counts as
     * false.
     */
    private boolean hasSameSigner(File f) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(f.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive != null && getPackageName().equals(archive.packageName)
                    && archive.signatures != null && installed.signatures != null
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A file that fails the signer check is deleted and the screen closes with a failure toast, so
     * the next update click downloads again instead of reusing it.
     */
    public final void installApk(File f) {
        if (!hasSameSigner(f)) {
            f.delete();
            Toast.makeText(this, R.string.hn_download_failed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        Uri apk = Uri.fromFile(f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent insta = new Intent(Intent.ACTION_VIEW, apk);
        // Sets the platform key behind Intent.EXTRA_NOT_UNKNOWN_SOURCE on the install request.
        insta.putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        insta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        insta.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // setDataAndType sets the Uri and the APK MIME type together, which is what lets the
        // package installer match the intent.
        insta.setDataAndType(apk, "application/vnd.android.package-archive");
        startActivity(insta);
        // This screen closes as soon as the installer has been started.
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_dialog_getupdate);
        //các gán thông tin
        String update = getIntent().getExtras().getString(DEF_EXTRA_UPDATE);
        int versioncode = getIntent().getExtras().getInt(DEF_EXTRA_VERSION);
        setTitle(getString(R.string.update_beta));
        //gắn cancel cho button hủy
        setResult(Activity.RESULT_OK, new Intent());
        findViewById(R.id.btnCancel).setOnClickListener(view -> {
            // Sets the shared static flag Net.iscancel_getfile before closing, the same step the
            // skip button takes.
            Net.iscancel_getfile = Boolean.TRUE;
            finish();
        });
        //gắn sự kiện skip
        if (versioncode == 0) {
            // Version code 0, as sent by getBeta(Context), leaves nothing to skip.
            findViewById(R.id.btnSkipt).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnSkipt).setOnClickListener(view -> {
                // Remembers the skipped version under _skipt_update_code in the default shared
                // preferences.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("_skipt_update_code", versioncode).apply();
                Net.iscancel_getfile = Boolean.TRUE;
                finish();
            });
        }
        findViewById(R.id.btnUpdate).setOnClickListener(view -> {
            // Hiding the button stops a second download from starting; the failure callback shows
            // it again as a resume button.
            findViewById(R.id.btnUpdate).setVisibility(View.GONE);
            File newapk = new File(new ShareStorage(this).getFiles("download.apk"));
            // An APK already at this path is installed at once, with no new download.
            if (newapk.exists()) {
                //run on ui thread
                Ui.postOnUi(() -> {
                    installApk(newapk);
                });
                return;
            }
            final ProgressBar bar = findViewById(R.id.progressBar);
            final AppCompatTextView sizeText = findViewById(R.id.txtSize);
            bar.setVisibility(View.VISIBLE);
            // Stays empty on API 24 and up or with another path index, which selects the first
            // branch below.
            String sddefault = "";
            // Below API 24 with path index 0 an SD path is required; without one nothing is
            // downloaded.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && StorageHelper.getPathIndex(this) == 0) {
                sddefault = StorageHelper.getFirstSDPath(this);
                if ("".equals(sddefault)) {
                    Toast.makeText(this, "With android 6.0 and oldest you need a sdcard or intenal storage to download file!", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            String savedPath = null;
            // With sddefault empty, the cache path is getFirstSDPath followed directly by
            // download_cache; otherwise a slash joins them, so an SD path /sd gives
            // /sd/download_cache.
            if ("".equals(sddefault)) {
                savedPath = StorageHelper.getFirstSDPath(this) + "download_cache";
            } else {
                savedPath = sddefault + "/download_cache";
            }

            // A final copy of the path so the callbacks can capture it.
            final String downloadCachePath = savedPath;
            // Net.getFile reports progress as (percent, size, indeter); each report is moved onto
            // the UI thread before the views are touched.
            Net.getFile(update, savedPath, (percent, size, indeter) -> GetUpdateActivity.this.runOnUiThread(() -> {
                // As coded, indeter true with percent 0 turns the bar determinate and every such
                // report sets its progress, while indeter false with percent 0 turns it
                // indeterminate.
                if (indeter) {
                    if (percent == 0) {
                        bar.setIndeterminate(false);
                    }
                    bar.setProgress(percent);
                } else {
                    if (percent == 0) {
                        bar.setIndeterminate(true);
                    }
                }
                // A size of 0 leaves the earlier size text in place.
                if (size != 0) {
                    sizeText.setText(Storages.formatSize(size));
                }
                // Reaching 100 moves the cache file to its APK name and installs it; if the cache
                // file is missing, nothing further happens.
                if (percent == 100) {
                    File cacheFile = new File(downloadCachePath);
                    if (cacheFile.exists()) {
                        //Move file
                        if (StorageHelper.getPathIndex(this) == 0) {
                            //save on default SD card!
                            String savePath = StorageHelper.getFirstSDPath(this);
                            // Path index 0 puts the APK at the first SD path plus /download.apk,
                            // the same file that cleanUpCache removes on older devices.
                            File newFile = new File(savePath + "/download.apk");
                            // A failed rename is only logged; if no archive sits at the new path,
                            // the signer check in installApk returns false and the failure toast
                            // is shown.
                            if (!cacheFile.renameTo(newFile)) {
                                Log.w(getPackageName(), "Move failed!");
                            }
                            Ui.postOnUi(() -> {
                                installApk(newFile);
                            });
                        } else {
                            // Other path indices use the ShareStorage files path for download plus
                            // .apk, which cleanUpCache also removes.
                            File newFile = new File(new ShareStorage(this).getFiles("download") + ".apk");
                            if (!cacheFile.renameTo(newFile)) {
                                Log.w(getPackageName(), "Move failed!");
                            }
                            Ui.postOnUi(() -> {
                                installApk(newFile);
                            });
                        }
                    }
                }
            }), () -> GetUpdateActivity.this.runOnUiThread(() -> {
                // On failure the update button comes back labelled resume, and a click runs the
                // same flow again into the same cache path.
                Button resumeBtn = findViewById(R.id.btnUpdate);
                resumeBtn.setVisibility(View.VISIBLE);
                resumeBtn.setText(R.string.hnresume);
                Toast.makeText(GetUpdateActivity.this, R.string.hn_download_failed, Toast.LENGTH_LONG).show();
            }));
        });

    }
}
