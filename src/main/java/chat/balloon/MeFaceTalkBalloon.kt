/*
 * Binds one outgoing face talk message into its balloon and wires two taps. bindFaceTalk runs the
 * shared BaseBalloon helpers for sent time, read check and error icon. A tap on the error icon
 * resets the message to sending, refreshes the list and resends it in a coroutine on the hosting
 * BaseActivity, with the list refresh used for both outcomes. A tap on the text goes through
 * openFaceTalkDescription, which is top-level and internal so other code in the module can call
 * it.
 */
package chat.balloon

import facetalk.FaceTalkDescriptionDialog
import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import base.BaseActivity
import base.R
import chat.messages.MessageUtils
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.utils.showToast
import java.util.Date

class MeFaceTalkBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.me_facetalk_balloon, notifyDataSetChanged) {
    private val imageViewFaceTalkReadCheck: ImageView = parentView.findViewById(R.id.imageViewFaceTalkReadCheck)
    private val textViewFaceTalkSentAt: TextView = parentView.findViewById(R.id.textViewFaceTalkSentAt)
    private val textViewFaceTalkMe: TextView = parentView.findViewById(R.id.textViewFaceTalkMe)
    private val imageViewFaceTalkError: ImageView = parentView.findViewById(R.id.imageViewFaceTalkError)

    override fun bind(message: Message) =
        bindFaceTalk(message)

    /**
     * Only ME_FACE_TALK is accepted, so the adapter gives every other message type to a different
     * balloon.
     */
    override fun acceptsType(messageType: Message.MessageType): Boolean =
        when (messageType) {
            Message.MessageType.ME_FACE_TALK -> true
            else -> false
        }

    fun bindFaceTalk(message: Message) {
        showSentAt(textViewFaceTalkSentAt)
        showReadCheck(imageViewFaceTalkReadCheck)
        showError(imageViewFaceTalkError)
        // The flags and sentAt change and the list refreshes before sending, so the balloon is
        // redrawn as in progress at once. The context must be a BaseActivity, whose launch runs
        // the send.
        imageViewFaceTalkError.setOnClickListener {
            message.sending = true
            message.failed = false
            message.sentAt = Date()
            notifyDataSetChanged()

            (layout.context as BaseActivity).launch {
                MessageUtils.sendFaceTalkMessage(
                    layout.context, message,
                    notifyDataSetChanged, notifyDataSetChanged
                )
            }
        }
        textViewFaceTalkMe.setOnClickListener { openFaceTalkDescription(layout, message) }

    }
}

/** Opens the face talk description of [message] once the microphone and camera are granted. */
internal fun openFaceTalkDescription(layout: View, message: Message) {
    // The context must be a FragmentActivity for RxPermissions, and further down an
    // RxAppCompatActivity for the fragment manager; otherwise a cast throws ClassCastException.
    val activity = layout.context as FragmentActivity

    // RxPermissions emits true only when both RECORD_AUDIO and CAMERA are granted, so one refusal
    // leads to the toast.
    RxPermissions(activity)
        .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        .subscribe { granted ->
            if (granted) {
                val dialog = FaceTalkDescriptionDialog().apply {
                    setShouldPlayGif(true)

                    // faceTalkContent must be non-null here, or the !! throws while the dialog is
                    // being built.
                    val content = message.faceTalkContent!!
                    setContent(content)
                }
                (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                    .add(dialog, "twilioFacetalkDescriptionDialog").commit()
            } else {
                layout.context.showToast(R.string.permission_denied_message)
            }
        }
}
