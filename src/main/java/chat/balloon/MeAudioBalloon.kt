/*
 * Draws my audio messages: the time, read check and error icon come from the base helpers. The
 * error icon retries the send and a tap plays the audio; playAudio is shared with the partner's
 * audio balloon.
 */
package chat.balloon

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import audiodialog.AudioPlayerDialog
import base.BaseActivity
import chat.messages.MessageUtils
import base.R
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import java.util.Date

class MeAudioBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.me_audio_balloon, notifyDataSetChanged) {
    private val imageViewAudioReadCheck: ImageView = parentView.findViewById(R.id.imageViewAudioReadCheck)
    private val textViewAudioSentAt: TextView = parentView.findViewById(R.id.textViewAudioSentAt)
    private val textViewAudioMe: TextView = parentView.findViewById(R.id.textViewAudioMe)
    private val imageViewAudioError: ImageView = parentView.findViewById(R.id.imageViewAudioError)

    override fun bind(message: Message) =
        bindAudio(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_AUDIO == messageType

    /**
     * Runs on every bind of a reused row, so both click listeners are replaced by ones that close
     * over the current message.
     */
    fun bindAudio(message: Message) {
        showSentAt(textViewAudioSentAt)
        showReadCheck(imageViewAudioReadCheck)
        showError(imageViewAudioError)
        // Retry marks the message unsent with a fresh sentAt and redraws before the send starts.
        imageViewAudioError.setOnClickListener {
            message.sending = true
            message.failed = false
            message.sentAt = Date()
            notifyDataSetChanged()

            (layout.context as BaseActivity).launch {
                // The same redraw runs on success and on failure, to show the message's new state.
                MessageUtils.sendAudioMessage(layout.context, message, notifyDataSetChanged, notifyDataSetChanged)
            }
        }
        // Needs message.media with a url, which playAudio asserts with !!.
        textViewAudioMe.setOnClickListener { playAudio(layout, message) }
    }
}

/** Opens the audio player on the message's audio. */
internal fun playAudio(layout: View, message: Message) {
    (layout.context as BaseActivity).supportFragmentManager.beginTransaction()
        .add(AudioPlayerDialog(Uri.parse(message.media!!.url)), "audioPlayerDialog").commit()
}
