/*
 * A deprecated activity base, built on HLoading, that requests runtime permissions and opens the
 * battery optimization and overlay settings. It also moves to another activity by starting it and
 * finishing itself. setPermissions stores success and wait, then either requests the missing
 * permissions or reports 0 at once. onRequestPermissionsResult reads the same two fields to report
 * each denial and then 0.
 */
package miveren.hlibs.android.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import miveren.hlibs.android.arrays.ArrayString
import miveren.hlibs.java.A

@Deprecated("Using HMainActivity instead", ReplaceWith("HMainActivity"))
open class HRequestPermission : HLoading() {
    fun goToActivity(activity: Class<*>?) {
        val intent = Intent(this, activity)
        // The next activity opens without animation, and finish takes this one off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    private var success: A<Int>? = null
    private var wait = 0
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == DEF_PERMISSION && grantResults.size > 0) {
            // Each denied permission is reported by its 1-based position before the final 0
            for (i in grantResults.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // i indexes the filtered list that was requested. With [A, B, C] passed and A
                    // already held, a denied C reports 2.
                    success?.a(i + 1)
                }
            }
            if (wait != 0) {
                // Denials are reported at once, and the final 0 is posted wait milliseconds later.
                Handler().postDelayed({
                success?.a(0)
            }, wait.toLong())
            } else {
                success?.a(0)
            }
        }
    }

    /**
     * Returns false only when the settings request was started. Below API 23, when the app is
     * already exempt, or when an exception is thrown, it returns true.
     */
    fun requestBatteryOptimization(): Boolean {
        var isPass = true
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                val intent = Intent()
                val packageName = packageName
                val pm = getSystemService(POWER_SERVICE) as PowerManager
                if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                    intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    intent.data = Uri.parse("package:$packageName")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    isPass = false
                }
            }
        } catch (ignored: Exception) {
        }
        return isPass
    }

    fun requestOverlay() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
            // Uses the same request code as the permission requests, but its result goes to
            // onActivityResult, not onRequestPermissionsResult.
            startActivityForResult(myIntent, DEF_PERMISSION)
        }
    }

    fun setPermissions(permissions: Array<out String>, success: A<Int>?) {
        // A wait of 0 reports without delay.
        setPermissions(permissions, success, 0)
    }

    fun setPermissions(permissions: Array<out String>, success: A<Int>?, wait: Int) {
        this.success = success
        this.wait = wait
        val newPermissions = mutableListOf<String>()
        for (p in permissions) {
            // Empty strings are skipped and never requested.
            if (p != "" && p != null) {
                if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                    newPermissions.add(p)
                }
            }
        }
        if (newPermissions.size > 0) {
            ActivityCompat.requestPermissions(this, ArrayString.fromList(newPermissions), DEF_PERMISSION)
        } else {
            // When every permission is already held, only 0 is reported. A null success throws
            // here because of !!, unlike the result path, which uses ?.
            if (wait != 0) {
                Handler(Looper.getMainLooper()).postDelayed({
                    this.success!!.a(0)
                }, wait.toLong())
            } else {
                this.success!!.a(0)
            }
        }
    }

    fun goToActivity(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    companion object {
        private const val DEF_PERMISSION = 1001

    }
}
