/*
 * Base for chat balloons. Each subclass finds its views in the row, says which message type it
 * draws, and binds the message. bindMessage stores the message first, so the show helpers read the
 * one being drawn.
 */
package chat.balloon

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import kr.pelvara.common.chatting.Message

/** One kind of chat balloon inside a list row: its layout, and how it draws the message bound to it. */
abstract class BaseBalloon(parentView: View, layoutId: Int, val notifyDataSetChanged: () -> Unit) {
    val layout: View = parentView.findViewById(layoutId)

    /**
     * Set only by bindMessage; a show helper called before it throws.
     */
    private lateinit var message: Message

    abstract fun bind(message: Message)

    abstract fun acceptsType(messageType: Message.MessageType): Boolean

    fun bindMessage(message: Message) {
        this.message = message
        bind(message)
    }

    /** The send time, hidden while the message is sending or failed. */
    protected fun showSentAt(view: TextView) {
        val sentAt = message.sentAt
        view.visibility = if (message.sending || message.failed || sentAt == null) View.GONE else View.VISIBLE
        // "a hh:mm" is the AM/PM marker followed by 12-hour time, in the default locale.
        view.text = sentAt?.let { SimpleDateFormat("a hh:mm").format(it) }
    }

    protected fun showReadCheck(view: ImageView) {
        view.visibility = if (message.isRead && !message.failed) View.VISIBLE else View.GONE
    }

    /** The error icon of a failed send; tapping it sends again. */
    protected fun showError(view: ImageView) {
        view.visibility = if (message.failed) View.VISIBLE else View.GONE
    }
}
