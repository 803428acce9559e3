package chat.balloon

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import base.BaseActivity
import chat.messages.MessageUtils
import com.tbruyelle.rxpermissions3.RxPermissions
import dd.R
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.utils.showToast
import voicetalk.VoiceTalkDescriptionDialog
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
                MessageUtils.sendVoiceTalkMessage(layout.context, message, notifyDataSetChanged, notifyDataSetChanged)
            }
        }
        textViewVoiceTalkMe.setOnClickListener {
            val activity = layout.context as FragmentActivity
            // The description opens only after RECORD_AUDIO is granted; a denial shows a toast.
            RxPermissions(activity)
                .request(Manifest.permission.RECORD_AUDIO)
                .subscribe { granted ->
                    if (!granted) {
                        layout.context.showToast(R.string.toast_voice_talk_permission)
                        return@subscribe
                    }
                    val dialog = VoiceTalkDescriptionDialog().apply { setVoiceUrl(message.voiceUrl!!) }
                    activity.supportFragmentManager.beginTransaction()
                        .add(dialog, "twilioVoicetalkDescriptionDialog").commit()
                }
        }
    }
}
