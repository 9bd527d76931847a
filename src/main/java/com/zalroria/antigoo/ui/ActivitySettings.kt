/*
 * Shows the settings screen. It inflates the view binding, makes the toolbar the action bar with a
 * navigation button that finishes the activity, then applies notificationPadding to the main
 * layout.
 */
package com.zalroria.antigoo.ui

import android.os.Bundle
import com.zalroria.antigoo.databinding.ActivitySettingsBinding
import miveren.hlibs.android.activity.HActivity

class ActivitySettings : HActivity() {
    lateinit var bindingLayout: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindingLayout = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(bindingLayout.root)

        setSupportActionBar(bindingLayout.toolbar)
        bindingLayout.toolbar.setNavigationOnClickListener {
            finish()
        }
        notificationPadding(bindingLayout.layoutMain)
    }
}
