/*
 * Asks for a whole number in an alert and, on confirm, sends it with userId to the chat API's
 * point transfer, showing a toast if the response succeeds. userId and nickname must be set before
 * the dialog is built, because the title and the request read them.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R
import app.http.RetrofitManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.pelvara.common.utils.showToast

/** Sends the amount of points the user enters to the room's partner. */
class PointTransferDialog : DialogFragment() {
    var userId: Long = 0
    var nickname: String? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A number keyboard without the signed flag, so the text holds digits only.
        val amountText = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        // The application context outlives the dialog, so the toast can still show after the
        // dialog is dismissed.
        val context = requireContext().applicationContext
        return AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.format_point_transfer, nickname))
            .setView(amountText)
            .setPositiveButton(R.string.confirm) { _, _ ->
                val amount = amountText.text.toString().toIntOrNull() ?: return@setPositiveButton
                // Reached only when the text parses as an Int; empty text, or a value past Int
                // range such as 3000000000, closes the dialog without sending a request.
                CoroutineScope(Dispatchers.Main).launch {
                    val response = RetrofitManager.getChatApi().transferPoint(userId, amount)
                    // A failed response shows nothing.
                    if (response.isSuccessful) context.showToast(R.string.point_transfer_done)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }
}
