/*
 * Shows the app's AlertDialog, skipping it when there is no activity or the activity is finishing.
 * showMessage posts the call to the main looper, so callers on a background thread can use it.
 */
package app.room

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.common.R

/** The one alert of the app: an optional title, a message and a button that may run an action. */
object RoomDialog {
    fun show(activity: Activity?, title: String? = null, message: String?, button: String? = null, onConfirm: (() -> Unit)? = null) {
        // For a null or finishing activity nothing is shown, and onConfirm never runs.
        if (activity == null || activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button ?: activity.getString(R.string.confirm)) { _, _ -> onConfirm?.invoke() }
            .show()
    }
}

/** Shows the alert on the main thread, from whatever thread calls it. */
fun Activity?.showMessage(title: String? = null, message: String?) {
    Handler(Looper.getMainLooper()).post { RoomDialog.show(this, title, message) }
}
