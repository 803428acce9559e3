/*
 * Shows a voice talk in an alert dialog and, on confirm, has the player's room presenter start a
 * call for that player. Callers must set the content, voice URL and player before the dialog is
 * shown, because onCreateDialog reads them only once, when it builds the alert.
 */
package voicetalk

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R
import player.Player

/** Describes a voice talk: its text, and the voice it was sent with. */
class VoiceTalkDescriptionDialog : DialogFragment() {
    private var content: String? = null
    /** The call tile's player: confirm has its presenter start the call. */
    var player: Player? = null
    private var voiceUrl: String? = null

    fun setContent(content: String) {
        this.content = content
    }

    fun setVoiceUrl(url: String) {
        voiceUrl = url
    }

    /**
     * The message falls back to the voice URL only when content is null, so an empty content
     * string still wins. Confirm does nothing while player is null or has no presenter.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.call_type_voice_talk)
        .setMessage(content ?: voiceUrl)
        .setPositiveButton(R.string.confirm) { _, _ -> player?.let { it.roomPresenter?.startCall(it) } }
        .create()
}
