package voicetalk

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.common.R

/** Describes a voice talk: its text, and the voice it was sent with. */
class VoiceTalkDescriptionDialog : DialogFragment() {
    private var content: String? = null
    private var voiceUrl: String? = null

    fun setContent(content: String) {
        this.content = content
    }

    fun setVoiceUrl(url: String) {
        voiceUrl = url
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setTitle(R.string.call_type_voice_talk)
        .setMessage(content ?: voiceUrl)
        .setPositiveButton(R.string.confirm, null)
        .create()
}
