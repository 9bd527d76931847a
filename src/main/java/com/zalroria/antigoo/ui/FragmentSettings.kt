/*
 * Loads the settings preference screen and copies two switch values into App's static flags,
 * INAPP_NOTIFY and HIDE_NAV, each time the user toggles one. The flags are set only on change
 * here, not when the screen loads.
 */
package com.zalroria.antigoo.ui

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.SwitchPreference
import com.zalroria.antigoo.App
import com.zalroria.antigoo.R
import miveren.hlibs.android.activity.HPreferenceFragment

class FragmentSettings: HPreferenceFragment() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.settings)

        // findPreference returns null when the key is not in the XML; the safe call then leaves no
        // listener attached.
        val inAppNotifyPreference = findPreference<SwitchPreference>(getString(R.string.conf_inapp_notify))
        // The listener runs before the new value is saved, and returning true lets the preference
        // persist it.
        inAppNotifyPreference?.setOnPreferenceChangeListener { _, newValue ->
            App.INAPP_NOTIFY = newValue as Boolean
            return@setOnPreferenceChangeListener true
        }

        val hideNavPreference = findPreference<SwitchPreference>(getString(R.string.conf_hide_nav))
        hideNavPreference?.setOnPreferenceChangeListener { _, newValue ->
            App.HIDE_NAV = newValue as Boolean
            return@setOnPreferenceChangeListener true
        }
    }

    /**
     * Left empty, so changes are handled only through the per-preference listeners above.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

    }
}
