/*
 * Lists report reasons from a string array; tapping one sends the partner's id and the picked
 * reason to the chat API and shows a toast on success.
 */
package report

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R
import app.http.RetrofitManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.pelvara.common.utils.showToast

/** Reports the partner it is given, for the reason the user picks. */
class ReportDialog : DialogFragment() {
    private var otherUserId: Long? = null

    /**
     * Must be called before the dialog is shown; a null id is passed to the API unchanged.
     */
    fun setContent(otherUserId: Long?) {
        this.otherUserId = otherUserId
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val reasons = resources.getStringArray(R.array.report_reasons)
        // The application context can still show the toast after the dialog has closed.
        val context = requireContext().applicationContext
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.report)
            .setItems(reasons) { _, which ->
                CoroutineScope(Dispatchers.Main).launch {
                    // The third argument is always an empty string.
                    val response = RetrofitManager.getChatApi().reportUser(otherUserId, reasons[which], "")
                    // A failed response shows nothing.
                    if (response.isSuccessful) context.showToast(R.string.report_done)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
