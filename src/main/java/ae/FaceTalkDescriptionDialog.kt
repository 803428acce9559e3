package ae

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R

/** Describes a face talk: what it is given to show, and whether its sample animation plays. */
class FaceTalkDescriptionDialog : DialogFragment() {
    private var content: String? = null
    private var playGif = false

    fun setContent(content: String) {
        this.content = content
    }

    fun setShouldPlayGif(play: Boolean) {
        playGif = play
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.call_type_face_talk)
        .setMessage(content)
        .setPositiveButton(R.string.confirm, null)
        .create()
}
