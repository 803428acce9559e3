/*
 * Notice rows show only the message text, with no time, read check or click handling.
 */
package chat.balloon

import android.view.View
import android.widget.TextView
import base.R
import kr.pelvara.common.chatting.Message

class NoticeBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.notice_balloon, notifyDataSetChanged) {
    private val textViewNotice: TextView = parentView.findViewById(R.id.textViewNotice)

    override fun bind(message: Message) {
        // A null text clears whatever the reused view showed before.
        textViewNotice.text = message.text
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.NOTICE == messageType
}
