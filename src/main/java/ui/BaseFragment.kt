/*
 * Inflates the layout id in contentLayout as its view and keeps it in rootView; close removes the
 * fragment through its parent fragment manager.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A fragment that shows its content layout and can close itself. */
open class BaseFragment : Fragment() {
    /**
     * Must hold a layout id before the view is created; 0 names no layout.
     */
    var contentLayout = 0

    lateinit var rootView: View
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(contentLayout, container, false).also { rootView = it }

    fun close() {
        // commit schedules the removal rather than running it at once.
        parentFragmentManager.beginTransaction().remove(this).commit()
    }
}
