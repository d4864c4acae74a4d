/*
 * Wraps one private SharedPreferences file for string, boolean and string-set values. getInstance
 * builds a new wrapper on each call, but every wrapper opens the same named file, and each put is
 * written asynchronously through apply.
 */
package app.core2

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store, kept in one SharedPreferences file.
 */
class ConfigStore private constructor(private val prefs: SharedPreferences) {

    /**
     * A missing key or a stored null reads as "" here, while the two-argument overload can return
     * null.
     */
    fun getString(key: String): String = prefs.getString(key, "") ?: ""

    fun getString(key: String, def: String?): String? = prefs.getString(key, def)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, def: Boolean): Boolean = prefs.getBoolean(key, def)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getStringSet(key: String, def: Set<String>?): Set<String>? = prefs.getStringSet(key, def)

    fun putStringSet(key: String, value: Set<String>?) = prefs.edit().putStringSet(key, value).apply()

    companion object {
        const val NAME = "app_config_store"

        @JvmStatic
        fun getInstance(context: Context): ConfigStore =
            ConfigStore(context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE))
    }
}
