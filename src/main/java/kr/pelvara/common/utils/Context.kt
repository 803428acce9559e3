/*
 * Adds small Context helpers: toasts that accept a null context and any thread, a blocking spinner
 * dialog, color lookup and keyboard hiding. showToast by resource id resolves the string first and
 * then follows the same path as the text version.
 */
package kr.pelvara.common.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.common.R

fun Context?.showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    // A null context shows nothing.
    this ?: return
    // Toast needs a Looper: from any other thread the toast is posted to the main one.
    if (Looper.myLooper() != Looper.getMainLooper()) {
        Handler(Looper.getMainLooper()).post { showToast(text, duration) }
        return
    }
    Toast.makeText(this, text, duration).show()
}

/**
 * On a null context getString is never called, and the result is null.
 */
fun Context?.showToast(resId: Int, duration: Int = Toast.LENGTH_SHORT) = this?.showToast(getString(resId), duration)

/**
 * Long by default, but a given duration replaces that default.
 */
fun Context?.showLongToast(text: String, duration: Int = Toast.LENGTH_LONG) = showToast(text, duration)

/** The toast for a payment the server asks for, shown on the screen in front. */
fun showFallbackToast(activity: Activity) = activity.showToast(R.string.payment_required_message, Toast.LENGTH_LONG)

/** A plain spinner dialog, shown at once; the caller dismisses it. */
fun Context.createProgressDialog(): Dialog = Dialog(this).apply {
    setContentView(ProgressBar(context))
    // Back presses and outside taps do not close it, so only the caller's dismiss can remove it.
    setCancelable(false)
    show()
}

fun Context.contextColor(resId: Int) = ContextCompat.getColor(this, resId)

fun hideKeyboard(context: Context) {
    // Works only when the context is an Activity with a focused view; otherwise it returns without
    // hiding anything.
    val view = (context as? Activity)?.currentFocus ?: return
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}
