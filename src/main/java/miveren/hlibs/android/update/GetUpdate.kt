/*
 * Runs an update dialog that checks a server for a newer build of a package, downloads the APK and
 * hands it to the system installer. An instance from a companion Build call runs updateCheck,
 * which fills updateVersion and updateLink from the server JSON. show then starts a new activity
 * that carries the link, package and version as extras, because fields set on the calling instance
 * do not reach it. There the update button installs an existing download.apk, or downloads to a
 * download_cache path, renames the result to an .apk and calls installApk.
 */
package miveren.hlibs.android.update

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import miveren.hlibs.R
import miveren.hlibs.android.Web
import miveren.hlibs.android.dialog.FixedDialog
import miveren.hlibs.android.helper.ShareStorage
import miveren.hlibs.android.helper.StorageHelper
import miveren.hlibs.android.helper.Storages
import miveren.hlibs.android.helper.Ui
import miveren.hlibs.java.A1
import miveren.hlibs.java.JSON
import miveren.hlibs.java.Net
import java.io.File
import java.io.IOException

class GetUpdate : FixedDialog() {
    /**
     * Base URL that both updateCheck overloads put in front of request paths and of the APK links
     * they build. It is set only through setServer, which only the companion Build functions call.
     */
    private var UPDATE_SVR: String? = null
    /**
     * Version name of the newer build. updateCheck fills it only when the server reports a higher
     * version code; otherwise it keeps its earlier value.
     */
    var updateVersion: String? = null
    /**
     * show forwards whatever is stored here as DEF_EXTRA_UPDATE, so it stays null unless
     * updateCheck found a newer build on this instance first.
     */
    private var updateLink: String? = null

    @Throws(IOException::class)
    private fun addApkToInstallSession(
        apkUri: Uri,
        session: PackageInstaller.Session
    ) {
        // Streams the APK into the session under the entry name "package", at offset 0 with length
        // -1 because the size is not known ahead. use closes both streams even when a read or
        // write throws.
        session.openWrite("package", 0, -1).use { packageInSession ->
            contentResolver.openInputStream(apkUri).use { input ->
                val buffer = ByteArray(16384)
                var n: Int
                // Copies in 16384-byte chunks until read returns -1 at end of stream. If the
                // resolver returns null, input!! throws, and installApk's RuntimeException handler
                // abandons the session.
                while ((input!!.read(buffer).also { n = it }) >= 0) {
                    packageInSession.write(buffer, 0, n)
                }
            }
        }
    }

    /**
     * On Android Q and later the activity stays open so onNewIntent can receive the session
     * status. On older releases it finishes right after starting the installer, so no status comes
     * back on that path.
     */
    fun installApk(file: File?) {
        val uri = Uri.fromFile(file)
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.Q) {
            var session: PackageInstaller.Session? = null
            try {
                val packageInstaller = packageManager.packageInstaller
                val params =
                    PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                // The id from createSession is needed to open the session that receives the APK
                // bytes.
                val sessionId = packageInstaller.createSession(params)
                session = packageInstaller.openSession(sessionId)
                addApkToInstallSession(uri, session)
                // Create an install status receiver.
                val intent = Intent(this@GetUpdate, GetUpdate::class.java)
                // This action marks the callback intent, so onNewIntent can tell an installer
                // status from other intents delivered to this activity.
                intent.action = GetUpdate.PACKAGE_INSTALLED_ACTION
                // FLAG_MUTABLE lets the installer add its status extras to the intent, and
                // FLAG_ONE_SHOT allows the PendingIntent to be sent once.
                val pendingIntent = PendingIntent.getActivity(
                    this@GetUpdate,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT
                )
                val statusReceiver = pendingIntent.intentSender
                // Commit the session (this actually installs it.)
                session.commit(statusReceiver)
                // Closing after commit releases only this handle; the install goes on and reports
                // back through the status receiver.
                session.close()
                Log.w(packageName, "Commit session done!")
            } catch (e: IOException) {
                // Abandoning discards the half-written session. The IOException is wrapped, so
                // callers only ever see RuntimeException.
                session?.abandon()
                throw RuntimeException("Couldn't install package", e)
            } catch (e: RuntimeException) {
                // Other runtime failures, such as the null-stream case, also abandon the session
                // and propagate unchanged.
                session?.abandon()
                throw e
            }
        } else {
            if (sdk >= Build.VERSION_CODES.N) {
                try {
                    val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                    m.invoke(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            // NEW_TASK together with CLEAR_TASK starts the installer in a fresh task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            startActivity(intent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hn_dialog_getupdate)
        // intent.extras!! relies on a launch through show or showAlt, which always put the update
        // extra. A missing package or version extra becomes an empty string.
        val DEF_EXTRA_UPDATE = intent.extras!!.getString("DEF_EXTRA_UPDATE")
        val DEF_EXTRA_PACKAGE = intent.extras!!.getString("DEF_EXTRA_PACKAGE")?:""
        val DEF_EXTRA_VERSION = intent.extras!!.getString("DEF_EXTRA_VERSION")?:""
        // When the target package differs from the running app, the dialog relabels itself as an
        // install of that package. An empty package extra also takes this branch.
        if (packageName != DEF_EXTRA_PACKAGE) {
            (findViewById<View>(R.id.btnUpdate) as Button).setText(R.string.hn_install)
            (findViewById<View>(R.id.textDesc) as AppCompatTextView).text =
                getString(R.string.hn_install_desc) + " " + DEF_EXTRA_PACKAGE
        }
        setTitle(getString(R.string.update_beta) + " " + DEF_EXTRA_VERSION)
        // RESULT_OK is set up front, so a caller that waits for a result gets it however the
        // dialog closes.
        setResult(Activity.RESULT_OK, Intent())

        val dialog = this
        findViewById<View>(R.id.btnCancel).setOnClickListener { v ->
            Net.iscancel_getfile = true
            dialog.finish()
        }

        // Not allow skip update by default, to allow enable it in options?
        findViewById<View>(R.id.btnSkipt).visibility = View.GONE
        // The button hides itself to prevent a second start. Only the failure callback shows it
        // again, relabelled as resume.
        findViewById<View>(R.id.btnUpdate).setOnClickListener { v ->
            dialog.findViewById<View>(R.id.btnUpdate).visibility = View.GONE
            // A download.apk already in shared storage is installed directly, without downloading
            // again.
            val file = File(ShareStorage(dialog).getFiles("download.apk"))
            if (file.exists()) {
                Ui.r { installApk(file) }
            } else {
                val progress = dialog.findViewById<View>(R.id.progressBar) as ProgressBar
                val sizeText = dialog.findViewById<View>(R.id.txtSize) as AppCompatTextView
                progress.visibility = View.VISIBLE
                var defSdcard = ""
                // Before Android N with path index 0, the download goes under the first SD path.
                // If none is found, the user is told and the dialog closes without downloading.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                    StorageHelper.getPathIndex(dialog) == 0
                ) {
                    defSdcard = StorageHelper.getFirstSDPath(dialog)
                    if (defSdcard == "") {
                        Toast.makeText(
                            dialog,
                            "With android 6.0 and oldest you need a sdcard or intenal storage to download file!",
                            Toast.LENGTH_LONG
                        ).show()
                        dialog.finish()
                        return@setOnClickListener
                    }
                }
                // With defSdcard empty, the cache path is the first SD path joined directly to
                // download_cache. Otherwise a slash is placed between them.
                val downloadPath =
                    if (defSdcard == "") StorageHelper.getFirstSDPath(dialog) + "download_cache" else "$defSdcard/download_cache"
                // The call receives the link, the target path, a progress lambda and a trailing
                // failure lambda. Both lambdas make their view changes inside runOnUiThread.
                Net.getFileS(DEF_EXTRA_UPDATE, downloadPath,
                    { _percent: Int, _length: Long, _onprogress: Boolean ->
                        dialog.runOnUiThread {
                            // When _onprogress is true, a 0 percent makes the bar determinate and
                            // each percent then moves it. When it is false, a 0 percent turns the
                            // bar indeterminate.
                            if (_onprogress) {
                                if (_percent == 0) progress.isIndeterminate = false
                                progress.progress = _percent
                            } else {
                                if (_percent == 0) progress.isIndeterminate = true
                            }
                            // A zero length leaves the last shown size in place.
                            if (_length != 0L) {
                                sizeText.text = Storages.formatSize(_length)
                            }
                            // At 100 percent the cache file is renamed to an APK and installed.
                            // With path index 0 the target is download.apk under the first SD
                            // path; with any other index it is the shared-storage download name
                            // plus .apk, the same file cleanUpCache deletes.
                            if (_percent == 100) {
                                val cacheFile = File(downloadPath)
                                if (cacheFile.exists()) {
                                    if (StorageHelper.getPathIndex(dialog) == 0) {
                                        val des =
                                            File(StorageHelper.getFirstSDPath(dialog) + "/download.apk")
                                        // renameTo reports failure by returning false rather than
                                        // throwing, for example across file systems. The failure
                                        // is logged and toasted, and nothing is installed.
                                        if (!cacheFile.renameTo(des)) {
                                            Log.w(dialog.packageName, "Move failed!")
                                            Toast.makeText(dialog, R.string.hn_download_failed, Toast.LENGTH_LONG).show()
                                        } else Ui.r { installApk(des) }
                                    } else {
                                        val des =
                                            File(ShareStorage(dialog).getFiles("download") + ".apk")
                                        if (!cacheFile.renameTo(des)) {
                                            Log.w(dialog.packageName, "Move failed!")
                                            Toast.makeText(dialog, R.string.hn_download_failed, Toast.LENGTH_LONG).show()
                                        } else Ui.r { installApk(des) }
                                    }
                                }
                            }
                        }
                    }) {
                    // Failure lambda: brings the button back, labelled resume, so the user can
                    // start the download again.
                    dialog.runOnUiThread {
                        val btnDownload =
                            dialog.findViewById<View>(R.id.btnUpdate) as Button
                        btnDownload.visibility = View.VISIBLE
                        btnDownload.setText(R.string.hnresume)
                        Toast.makeText(dialog, R.string.hn_download_failed, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras
        // Only intents carrying the action set in installApk are handled. A missing status counts
        // as STATUS_FAILURE, and a missing message gets placeholder text.
        if (PACKAGE_INSTALLED_ACTION == intent.action) {
            val status = extras?.getInt(PackageInstaller.EXTRA_STATUS) ?: PackageInstaller.STATUS_FAILURE
            val message = extras?.getString(PackageInstaller.EXTRA_STATUS_MESSAGE)?: "Extra is null: GetUpdate libs"

            when (status) {
                // Starting the confirmation intent lets the user approve the install. The
                // installer then sends a further status to this method.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // This may occur when updating an existing app, or if the install is
                    // from an unknown source and that source is not allowed by the user.
                    val confirmIntent = extras?.get(Intent.EXTRA_INTENT) as Intent?
                    if (confirmIntent != null)
                        startActivity(confirmIntent)
                }
                // Only success closes the dialog. Failures leave it open with a toast naming the
                // status code and message.
                PackageInstaller.STATUS_SUCCESS -> {
                    Toast.makeText(this,"Install succeeded!",Toast.LENGTH_SHORT).show()
                    finish()
                }
                PackageInstaller.STATUS_FAILURE,
                PackageInstaller.STATUS_FAILURE_ABORTED,
                PackageInstaller.STATUS_FAILURE_BLOCKED,
                PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                PackageInstaller.STATUS_FAILURE_INVALID,
                PackageInstaller.STATUS_FAILURE_STORAGE ->
                    Toast.makeText(this, "Install failed! " + status + ", "
                            + message, Toast.LENGTH_SHORT).show()
                else ->{
                    // Any status outside the listed codes is shown as its raw number.
                    Toast.makeText(this,"Unrecognized status received from installer: " + status,Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun show(context: Context, packageName: String?, version: String? = null) {
        // A null package or version leaves that extra out, and onCreate reads it as an empty
        // string. NEW_TASK lets a context that is not an activity start the dialog.
        val intent = Intent(context, GetUpdate::class.java)
        intent.putExtra("DEF_EXTRA_UPDATE", updateLink)
        if (packageName != null) intent.putExtra("DEF_EXTRA_PACKAGE", packageName)
        if (version != null) intent.putExtra("DEF_EXTRA_VERSION", version)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    //In case updateLink not handle or need update with bytype.
    fun showAlt(context: Context, link: String, packageName: String, version: String? = null) {
        // Same launch as show, but with a link from the caller and a required package, so no
        // earlier updateCheck is needed.
        val intent = Intent(context, GetUpdate::class.java)
        intent.putExtra("DEF_EXTRA_UPDATE", link)
        intent.putExtra("DEF_EXTRA_PACKAGE", packageName)
        if (version != null) intent.putExtra("DEF_EXTRA_VERSION", version)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    private fun setServer(update_sver: String) {
        this.UPDATE_SVR = update_sver
    }

    //Update check, callback is result: true or others
    fun updateCheck(context: Context, packageName: String, callback: A1<Boolean, String>) {
        // Deletes stale downloads, then queries the server with the package name as the query
        // string. It compares the JSON versionCode with the installed version of that package.
        cleanUpCache(context)
        val updt = this
        val json = Web()
        json.GET("$UPDATE_SVR/?$packageName") {
            Ui.r {
                try {
                    val jo = JSON.getJO(it)
                    val latestVersion = JSON.getLong(jo, "versionCode")
                    // TIRAMISU and later use the PackageInfoFlags overload. A package that is not
                    // installed throws, which the catch turns into false with an empty link.
                    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        context.packageManager.getPackageInfo(
                            packageName,
                            PackageManager.PackageInfoFlags.of(0)
                        )
                    } else {
                        context.packageManager.getPackageInfo(packageName, 0)
                    }
                    // The code compares against longVersionCode from P on, else the int
                    // versionCode. For example, server 42 against installed 41 stores the version
                    // name and the fdroid/repo link from apkName and reports true. An equal or
                    // lower code still passes that link, but with false.
                    if (latestVersion > if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()) {
                        updt.updateVersion = JSON.getString(jo, "versionName")
                        updt.updateLink = "$UPDATE_SVR/fdroid/repo/${JSON.getString(jo, "apkName")}"
                        callback.a(true,"$UPDATE_SVR/fdroid/repo/${JSON.getString(jo, "apkName")}")
                    } else callback.a(false,"$UPDATE_SVR/fdroid/repo/${JSON.getString(jo, "apkName")}")
                } catch (e: Exception) {
                    // Any parse or lookup error reports false with an empty string. That empty
                    // link is the only thing telling a failure apart from no update.
                    callback.a(false,"")
                    e.printStackTrace()
                }
            }
        }
    }

    // Old method update
    fun updateCheck(context: Context, callback: A1<Boolean, String>) {
        // Reads build and src from a per-package manifest.json and checks only the running app.
        // Unlike the overload above, it calls the callback only when a newer build exists, and
        // never for no update or for an error.
        cleanUpCache(context)
        val updt = this
        val json = Web()
        json.GET("$UPDATE_SVR/" + context.packageName + "/apk/manifest.json") {
            Ui.r {
                try {
                    val jo = JSON.getJO(it)
                    val latestVersion = JSON.getInt(jo, "build")
                    val src = JSON.getString(jo, "src")
                    val packageInfo =
                        context.packageManager.getPackageInfo(context.packageName, 0)
                    // For example, build 12 against versionCode 11 stores the version and link and
                    // reports true. A missing build field throws at latestVersion!!, and the catch
                    // only prints it.
                    if (latestVersion!! > packageInfo.versionCode) {
                        updt.updateVersion = JSON.getString(jo, "version")
                        updt.updateLink = "$UPDATE_SVR/${context.packageName}/apk/$src"
                        callback.a(true,"$UPDATE_SVR/${context.packageName}/apk/$src")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {
        /**
         * The same action string is used by the PendingIntent in installApk and the check in
         * onNewIntent, so both must stay in step.
         */
        private const val PACKAGE_INSTALLED_ACTION = "com.example.hlibs.android.update.content.SESSION_API_PACKAGE_INSTALLED"

        // Set server update before call
        @Deprecated("No need setup server", ReplaceWith("Build", "()"))
        fun Build(update_sver: String): GetUpdate {
            // Creates an instance aimed at a server chosen by the caller. The annotation marks it
            // deprecated in favour of the no-argument Build.
            val getUpdate = GetUpdate()
            getUpdate.setServer(update_sver)
            return getUpdate
        }

        fun cleanUpCache(context: Context?) {
            // Deletes the shared-storage download_cache and download .apk. Before Android N with
            // path index 0, it also deletes the same two names under the first SD path, where
            // onCreate writes them; an empty SD path skips that part. Delete results are ignored.
            val download = File(ShareStorage(context).getFiles("download_cache"))
            val downloadFile = File(ShareStorage(context).getFiles("download") + ".apk")
            if (download.exists()) download.delete()
            if (downloadFile.exists()) downloadFile.delete()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                StorageHelper.getPathIndex(context) == 0
            ) {
                val defSdcard = StorageHelper.getFirstSDPath(context)
                if (defSdcard == "") return
                val download2 = File("$defSdcard/download_cache")
                val downloadFile2 = File("$defSdcard/download.apk")
                if (download2.exists()) download2.delete()
                if (downloadFile2.exists()) downloadFile2.delete()
            }
        }

        fun Build(): GetUpdate {
            // Default factory that sets the built-in update server. Call updateCheck on the result
            // before show, so updateLink is filled.
            val getUpdate = GetUpdate()
            getUpdate.setServer("https://updates.example/apps")
            return getUpdate
        }
    }
}
