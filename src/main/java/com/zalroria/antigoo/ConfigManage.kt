package com.zalroria.antigoo

import android.content.Context
import androidx.preference.PreferenceManager
import org.json.JSONObject

/**
 * Server settings kept in the default preferences: the saved servers as one JSON object whose keys
 * are the addresses, and the selected server.
 */
class ConfigManage(context: Context) {
    /**
     * The default preferences, the same file the settings flags in App are read from.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Each read parses a fresh copy, so changes persist only when the object is assigned back.
     */
    var serverList: JSONObject
        get() = JSONObject(preferences.getString(KEY_SERVER_LIST, "{}")!!)
        set(value) = preferences.edit().putString(KEY_SERVER_LIST, value.toString()).apply()

    /**
     * null until a server is selected; assigning null removes the key, as putString does with a
     * null value.
     */
    var selectServer: String?
        get() = preferences.getString(KEY_SELECT_SERVER, null)
        set(value) = preferences.edit().putString(KEY_SELECT_SERVER, value).apply()

    companion object {
        private const val KEY_SERVER_LIST = "server_list"
        private const val KEY_SELECT_SERVER = "select_server"
    }
}
