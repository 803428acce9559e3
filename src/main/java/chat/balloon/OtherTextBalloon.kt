/*
 * Binds one received text message by showing the text and its received time. A long press vibrates
 * for 5 ms and opens an ActionMenu built from text_message_menu. Choosing the copy_text item puts
 * the text on the clipboard as plain text and shows a toast that contains it.
 */
package chat.balloon

import app.menu.ActionMenu
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import android.widget.Toast
import base.R
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat
import java.util.Locale

class OtherTextBalloon(parentView: View, notifyDataSetChanged: () -> Unit): BaseBalloon(parentView, R.id.other_text_balloon, notifyDataSetChanged) {
    private val textViewMessageOther: TextView = parentView.findViewById(R.id.textViewMessageOther)
    private val textViewOtherTextReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherTextReceivedAt)

    override fun bind(message: Message) = bindText(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        when (messageType) {
            Message.MessageType.OTHER_TEXT -> true
            else -> false
        }

    fun bindText(message: Message) {
        textViewMessageOther.text = message.text
        // The pattern gives the AM/PM marker and then a 12-hour time, for example PM 03:07, using
        // the device's default locale.
        val simpleDateFormat = SimpleDateFormat("a hh:mm", Locale.getDefault())
        textViewOtherTextReceivedAt.text = simpleDateFormat.format(message.sentAt!!)

        textViewMessageOther.setOnLongClickListener {
            val vibrator = layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(5)

            ActionMenu(layout.context, R.menu.text_message_menu, onItemClick = {
                if(it.id == R.id.copy_text) {
                    val text = message.text
                    val clipboard = layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("CopyText", text))
                    // The copied text is inserted into the copy_complete format string, so the
                    // toast shows exactly what was placed on the clipboard.
                    Toast.makeText(layout.context, String.format(layout.context.getString(R.string.copy_complete), text!!), Toast.LENGTH_SHORT).show()
                }
            }).show(layout.context)
            // Returning false leaves the long click unconsumed, so the view does not claim the
            // event.
            false
        }
    }
}
