/*
 * Draws the partner's audio message: its time, and a tap that opens the shared audio player.
 */
package chat.balloon

import android.view.View
import android.widget.TextView
import base.R
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat

class OtherAudioBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_audio_balloon, notifyDataSetChanged) {
    private val textViewAudioOther: TextView = parentView.findViewById(R.id.textViewAudioOther)
    private val textViewOtherAudioReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherAudioReceivedAt)

    override fun bind(message: Message) {
        // Asserts that sentAt is set, unlike the base showSentAt, which hides a missing time.
        textViewOtherAudioReceivedAt.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
        // Replaced on each bind, so a tap plays this row's message.
        textViewAudioOther.setOnClickListener { playAudio(layout, message) }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_AUDIO == messageType
}
