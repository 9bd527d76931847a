package com.zalroria.antigoo

import android.app.Application
import androidx.preference.PreferenceManager
import androidx.room.Room
import com.zalroria.antigoo.Dao.AppDatabase

/**
 * The application: loads the saved settings flags at start and hands out the one Room database.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // instance must be set before anything reads db, whose lazy builder needs it as the
        // context.
        instance = this
        // The settings screen saves its switches in the default preferences under these keys.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        INAPP_NOTIFY = preferences.getBoolean(getString(R.string.conf_inapp_notify), false)
        HIDE_NAV = preferences.getBoolean(getString(R.string.conf_hide_nav), false)
    }

    companion object {
        /**
         * Loaded from preferences in onCreate; false when the switch was never saved.
         */
        var INAPP_NOTIFY = false
        var HIDE_NAV = false

        private lateinit var instance: App

        /**
         * Built on first use, after onCreate has set the instance.
         */
        val db: AppDatabase by lazy {
            Room.databaseBuilder(instance, AppDatabase::class.java, "antigoo.db").build()
        }
    }
}
