/*
 * Draws my voice talk messages with their time, read check and error icon, and resends the call
 * message from the error icon.
 */
package chat.balloon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import base.BaseActivity
import chat.messages.MessageUtils
import base.R
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import java.util.Date

class MeVoiceTalkBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.me_voicetalk_balloon, notifyDataSetChanged) {
    private val imageViewVoiceTalkReadCheck: ImageView = parentView.findViewById(R.id.imageViewVoiceTalkReadCheck)
    private val textViewVoiceTalkSentAt: TextView = parentView.findViewById(R.id.textViewVoiceTalkSentAt)
    private val textViewVoiceTalkMe: TextView = parentView.findViewById(R.id.textViewVoiceTalkMe)
    private val imageViewVoiceTalkError: ImageView = parentView.findViewById(R.id.imageViewVoiceTalkError)

    override fun bind(message: Message) =
        bindVoiceTalk(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_VOICE_TALK == messageType

    /**
     * Called on each bind, replacing both listeners so they act on the current message.
     */
    fun bindVoiceTalk(message: Message) {
        showSentAt(textViewVoiceTalkSentAt)
        showReadCheck(imageViewVoiceTalkReadCheck)
        showError(imageViewVoiceTalkError)
        // Retry marks the message unsent with a fresh sentAt and redraws before the send starts.
        imageViewVoiceTalkError.setOnClickListener {
            message.sending = true
            message.failed = false
            message.sentAt = Date()
            notifyDataSetChanged()

            (layout.context as BaseActivity).launch {
                // Success and failure both redraw the list, to reflect the sending and failed
                // flags.
                MessageUtils.sendVoiceTalkMessage(layout.context, message, notifyDataSetChanged, notifyDataSetChanged)
            }
        }
        // Passes the balloon itself along with the message.
        textViewVoiceTalkMe.setOnClickListener { onVoiceTalkClick(this, message) }
    }
}
