/*
 * Boolean settings kept in a private preferences file. Writes use apply, so a change is visible in
 * memory at once and reaches disk later.
 */
package app.room

import android.content.Context
import app.common.Common

/** The user's settings and flags, kept in the app's shared preferences. */
object SettingsUtils {
    private val prefs get() = Common.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
}
