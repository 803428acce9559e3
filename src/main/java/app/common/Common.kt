/*
 * Process-wide holders for code that has no Context; application must be assigned before isDebug
 * runs, or the lateinit read throws.
 */
package app.common

import android.app.Activity
import android.app.Application
import android.content.pm.ApplicationInfo

/** App-wide state: the application and the activity in front; BaseActivity keeps both. */
object Common {
    lateinit var application: Application

    var activity: Activity? = null

    fun currentActivity() = activity

    fun isDebug() = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
