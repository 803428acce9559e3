/*
 * Keeps one string under one key in the "text" preferences file, through a single shared instance.
 */
package storage

import android.content.Context
import app.common.Common

/** Keeps the last text the user entered. */
class TextStore private constructor() {
    private val prefs get() = Common.application.getSharedPreferences("text", Context.MODE_PRIVATE)

    /**
     * Overwrites the previous text; apply writes it to disk in the background.
     */
    fun save(text: String) = prefs.edit().putString("text", text).apply()

    /**
     * Null until something has been saved.
     */
    fun load(): String? = prefs.getString("text", null)

    companion object {
        @JvmField
        val store = TextStore()
    }
}
