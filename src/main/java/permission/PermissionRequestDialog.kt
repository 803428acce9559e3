/*
 * Shows which permissions a feature needs and runs a callback on confirm; both the callback and
 * the permissions must be set before the dialog is built.
 */
package permission

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R

/** Tells which permissions a feature needs; accepting asks for them. */
class PermissionRequestDialog : DialogFragment() {
    private var onAccept: (() -> Unit)? = null
    private var permissions: List<String> = emptyList()

    fun setOnAccept(onAccept: () -> Unit) {
        this.onAccept = onAccept
    }

    fun setPermissions(permissions: List<String>) {
        this.permissions = permissions
    }

    /**
     * Lists each permission by the part after its last dot, one per line, so
     * android.permission.CAMERA shows as CAMERA; cancel runs nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.permission_request_title)
        .setMessage(permissions.joinToString("\n") { it.substringAfterLast('.') })
        .setPositiveButton(R.string.confirm) { _, _ -> onAccept?.invoke() }
        .setNegativeButton(R.string.cancel, null)
        .create()
}
