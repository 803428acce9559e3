/*
 * Shows the face talk title, the text given through setContent, and a confirm button that starts
 * the call through the player's room presenter, passing the player itself. The setters must run
 * before the dialog is built, because content is read only at that point.
 */
package facetalk

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R
import player.Player

/** Describes a face talk: what it is given to show, and whether its sample animation plays. */
class FaceTalkDescriptionDialog : DialogFragment() {
    private var content: String? = null
    /** The call tile's player: confirm has its presenter start the call. */
    var player: Player? = null
    private var playGif = false

    fun setContent(content: String) {
        this.content = content
    }

    fun setShouldPlayGif(play: Boolean) {
        playGif = play
    }

    /**
     * With no player or no presenter, confirm only closes the dialog; a null content shows no
     * message text.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.call_type_face_talk)
        .setMessage(content)
        .setPositiveButton(R.string.confirm) { _, _ -> player?.let { it.roomPresenter?.startCall(it) } }
        .create()
}
