/*
 * Dialog base whose view is inflated from a layout id set beforehand and whose coroutines run on
 * the main thread, all cancelled in onDestroy before the fragment itself tears down.
 */
package app.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** A dialog that shows its layout and is a coroutine scope until it is destroyed. */
open class BaseDialogFragment : DialogFragment(), CoroutineScope by MainScope() {
    /**
     * Stays 0 until setLayoutResource runs, which must happen before onCreateView inflates it.
     */
    private var layoutRes = 0

    fun setLayoutResource(layoutRes: Int) {
        this.layoutRes = layoutRes
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutRes, container, false)

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
