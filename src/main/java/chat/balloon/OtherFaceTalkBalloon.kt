/*
 * Draws the partner's face talk message: its received time, and a tap that opens the face talk
 * description for it.
 */
package chat.balloon

import android.view.View
import android.widget.TextView
import base.R
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat

class OtherFaceTalkBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_facetalk_balloon, notifyDataSetChanged) {
    private val textViewFaceTalkOther: TextView = parentView.findViewById(R.id.textViewFaceTalkOther)
    private val textViewOtherFaceTalkReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherFaceTalkReceivedAt)

    override fun bind(message: Message) {
        // Throws if sentAt is null; the time is shown as the AM/PM marker plus 12-hour time.
        textViewOtherFaceTalkReceivedAt.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
        // Rebound on each bind, so a tap uses this row's message.
        textViewFaceTalkOther.setOnClickListener { openFaceTalkDescription(layout, message) }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_FACE_TALK == messageType
}
