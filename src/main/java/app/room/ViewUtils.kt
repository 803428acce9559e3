/*
 * Pixel sizes of the system bars, toolbar and screen, dp conversion, and showing the soft
 * keyboard.
 */
package app.room

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity

object ViewUtils {
    /**
     * Uses the system density rather than an activity's: 180dp at density 3.0 gives 540px.
     */
    fun dpToPx(dp: Float) = dp * Resources.getSystem().displayMetrics.density

    /**
     * Truncates: 1.5dp at density 2.75 is 4.125px, returned as 4.
     */
    fun dpToPx(dp: Int) = dpToPx(dp.toFloat()).toInt()

    fun getStatusBarHeight(activity: Activity) = dimension(activity, "status_bar_height")

    fun getNavigationBarHeight(activity: Activity) = dimension(activity, "navigation_bar_height")

    fun getToolbarHeight(activity: AppCompatActivity): Int {
        val value = TypedValue()
        // Returns 0 when the theme defines no actionBarSize.
        if (!activity.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) return 0
        return TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
    }

    fun getScreenHeight(activity: Activity) = activity.resources.displayMetrics.heightPixels

    fun showKeyboard(view: View) {
        // Takes focus first, because showSoftInput acts on the focused view.
        view.requestFocus()
        (view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun dimension(activity: Activity, name: String): Int {
        val id = activity.resources.getIdentifier(name, "dimen", "android")
        // getIdentifier returns 0 for an unknown name, so a dimension the platform lacks gives 0.
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }
}
