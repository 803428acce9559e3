/*
 * Shows an alert list with one row per item, labelled by itemLabel in list order; tapping a row
 * passes that item and its position to onItemSelected and closes the dialog.
 */
package dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A list of choices; picking one reports it with its index. */
class CallTypeSelectDialog<T>(
    private val items: List<T>,
    private val onItemSelected: (T, Int) -> Unit,
    private val itemLabel: (T) -> String
) : DialogFragment() {
    /**
     * which is the tapped row's index, and it equals the item's index because the labels are
     * mapped in the same order.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setItems(items.map(itemLabel).toTypedArray()) { _, which -> onItemSelected(items[which], which) }
        .create()
}
