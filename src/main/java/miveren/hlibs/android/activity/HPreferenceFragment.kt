/*
 * Lets a settings screen step into nested preference screens and back out again, keeping a stack
 * of the screens it left. Each screen change reports the new title through onTitleChange. While
 * resumed, the fragment listens for shared preference changes, and the class is abstract, so a
 * subclass supplies onSharedPreferenceChanged. Helpers start activities, bind preference clicks,
 * and ask for runtime and overlay permissions. The result of a permission request and of an
 * activity launch returns through success and launchResult, which must be set first by
 * setPermissions or openActivity(intent, callback).
 */
package miveren.hlibs.android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import miveren.hlibs.android.arrays.ArrayString
import miveren.hlibs.java.A
import java.util.Stack

abstract class HPreferenceFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {
    var onTitleChange: A<String>? = null

    fun TitleChange(callback: A<String>?) {
        onTitleChange = callback
    }

    // Screens left behind while navigating into nested preference screens
    private val preScreen = Stack<PreferenceScreen>()

    override fun addPreferencesFromResource(preferencesResId: Int) {
        super.addPreferencesFromResource(preferencesResId)
    }

    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        super.onNavigateToScreen(preferenceScreen)
        // The current screen is pushed before it is replaced, so home and pressBack can restore it
        // later.
        preScreen.push(this.preferenceScreen)
        onTitleChange?.a("${preferenceScreen.title}")
        setPreferenceScreen(preferenceScreen)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            if (preScreen.isEmpty()) return true
            // Pops the parent screen and reports its title, sending an empty string when the title
            // is null.
            val screen = preScreen.pop()
            onTitleChange?.a(screen.title?.toString() ?: "")
            try {
                setPreferenceScreen(screen)
            } catch (e: Exception) {
            }
        }
        return false
    }

    private val _title = ""
    override fun onPause() {
        super.onPause()
        // The listener is removed on pause and added again in onResume, so change callbacks arrive
        // only while the fragment is resumed.
        preferenceScreen.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        preferenceScreen.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    fun openActivity(activity: Class<*>) {
        val intent = Intent(requireContext(), activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    fun pressBack() {
        // At the root screen the host activity is finished; otherwise this undoes one
        // onNavigateToScreen the same way the home button does.
        if (preScreen.isEmpty()) {
            if (activity != null) requireActivity().finish()
        } else {
            val screen = preScreen.pop()
            onTitleChange?.a(screen.title?.toString() ?: "")
            try {
                setPreferenceScreen(screen)
            } catch (e: Exception) {
            }
        }
    }

    fun registerButton(resid: String?, class_name: Class<*>?) {
        // A null key or an unknown key throws a NullPointerException from the !! operators.
        findPreference<Preference>(resid!!)!!.setOnPreferenceClickListener { preference ->
            val intent = Intent(activity, class_name)
            startActivity(intent)
            true
        }
    }

    fun requestOverlay(context: Context) {
        // The overlay check only runs on API 23 and above, so nothing is asked on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            val myIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            startActivityForResult(myIntent, DEF_PERMISSION)
        }
    }

    @Deprecated("")
    fun resgisterButton(resid: String?, class_name: Class<*>?) {
        registerButton(resid, class_name)
    }

    lateinit var success: A<Int>
    private val DEF_PERMISSION = 1001
    /**
     * Holds the subset actually requested, so denial positions refer to that list and not to the
     * caller's array.
     */
    private var asked: List<String> = listOf()
    /**
     * Only permissions not yet granted are requested; if all are held, success gets 0 at once. The
     * request goes through this fragment, so the result arrives in onRequestPermissionsResult here.
     */
    fun setPermissions(permissions: Array<out String>, success: A<Int>) {
        this.success = success
        val newPermissions = mutableListOf<String>()
        for (p in permissions) {
            if (ContextCompat.checkSelfPermission(requireContext(), p) != PackageManager.PERMISSION_GRANTED) {
                newPermissions.add(p)
            }
        }
        if (newPermissions.size > 0) {
            asked = newPermissions
            requestPermissions(ArrayString.fromList(newPermissions), DEF_PERMISSION)
        } else {
            this.success.a(0)
        }
    }

    /**
     * Each denial is reported by its 1-based position in the asked list, then 0; the results come
     * back keyed by name in no set order, hence the lookup in asked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A request with no grant results returns without calling success.
        if (requestCode != DEF_PERMISSION || grantResults.isEmpty()) return
        for (i in grantResults.indices)
            // Example: the caller passes [A, B, C] and A is already granted, so asked is [B, C].
            // If C is denied, success gets 2 and then 0.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) success.a(asked.indexOf(permissions[i]) + 1)
        success.a(0)
    }

    @Deprecated("")
    fun resgisterButton(resid: String?, _action: A<Preference>?) {
        registerButton(resid, _action)
    }

    fun registerButton(resid: String?, _action: A<Preference>?) {
        // If _action is null, the click is still consumed and nothing runs.
        findPreference<Preference>(resid!!)!!.setOnPreferenceClickListener { preference ->
            _action?.a(preference)
            true
        }
    }

    var launchResult: A<Intent>? = null

    fun openActivity(intent: Intent, callback: A<Intent>) {
        // Only one callback is held, so a second launch before the first result arrives replaces
        // it.
        launchResult = callback
        activityLauncher.launch(intent)
    }

    /**
     * The launcher is created while the fragment is being built, as the result API requires.
     * RESULT_OK passes the returned data, and any other code passes null.
     */
    val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            launchResult?.a(result.data)
        } else {
            launchResult?.a(null)
        }
    }

}
