/*
 * Shows the user's own text message, with send time, read mark and error icon from BaseBalloon.
 * Tapping the error icon resets the message's send state and resends it through
 * MessageUtils.sendTextMessage. A long press on the text vibrates briefly and opens an action
 * menu. Its copy item puts the text on the clipboard and shows a confirmation toast.
 */
package chat.balloon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.menu.ActionMenu
import app.menu.MenuItem
import chat.messages.MessageUtils
import base.R
import kotlinx.coroutines.launch
import base.BaseActivity
import kr.pelvara.common.chatting.Message
import java.util.Date

internal class MeTextBalloon(parentView: View, dataSetChanged: () -> Unit) :
    BaseBalloon(parentView, R.id.balloon_me_text, dataSetChanged) {
    private val messageView: TextView =
        parentView.findViewById(R.id.textViewMessageMe)

    private val errorView: ImageView =
        parentView.findViewById(R.id.imageViewError)

    private val sentAtView: TextView =
        parentView.findViewById(R.id.textViewSentAt)


    private val readCheckView: ImageView =
        parentView.findViewById(R.id.imageViewReadCheck)

    override fun bind(message: Message) {
        loadView(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_TEXT == messageType

    /**
     * Status is reset and the list refreshed before the coroutine starts, so the row shows as
     * sending at once. The context must be a BaseActivity to supply the scope, and the list is
     * refreshed on both success and failure.
     */
    private fun onRetryClick(message: Message, balloon: MeTextBalloon) {
        message.sending = true
        message.failed = false
        message.sentAt = Date()
        balloon.notifyDataSetChanged.invoke()
        (balloon.layout.context as BaseActivity).launch {
            MessageUtils.sendTextMessage(
                balloon.layout.context,
                message,
                onSuccess = balloon.notifyDataSetChanged,
                onFailure = balloon.notifyDataSetChanged
            )
        }
    }

    /**
     * Vibrates for 5 ms as feedback, then shows the menu. Returning false reports the long click
     * as not consumed.
     */
    private fun onCopyLongClick(balloon: MeTextBalloon, message: Message): Boolean {
        (balloon.layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(5)

        val popupMenu = ActionMenu(
            balloon.layout.context,
            R.menu.balloon_text_menu,
            onItemClick = { menuItem: MenuItem ->
                if (menuItem.id == R.id.menu_copy) {
                    // Only the copy item does anything; any other menu item id is ignored.
                    val text = message.text
                    val clipboard: ClipboardManager =
                        balloon.layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // "CopyText" is the clip's label and text is its plain-text content.
                    clipboard.setPrimaryClip(ClipData.newPlainText("CopyText", text))

                    val copied = balloon.layout.context.getString(R.string.copy_complete)
                    // The clipboard is already set before this line; if text is null the !! throws
                    // here, so the toast is never shown.
                    val messageText = String.format(copied, text!!)
                    Toast.makeText(
                        balloon.layout.context,
                        messageText,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        )
        popupMenu.show(balloon.layout.context)
        return false
    }

    fun loadView(
        message: Message
    ) {
        messageView.text = message.text

        showSentAt(sentAtView)
        showReadCheck(readCheckView)
        showError(errorView)

        // Both listeners are set again on each bind so they act on the message now shown.
        errorView.setOnClickListener {
            onRetryClick(message, this)
        }

        messageView.setOnLongClickListener {
            onCopyLongClick(this, message)
        }
    }
}
