/*
 * Shows another user's voice-talk message with its received time, and on tap asks for microphone
 * permission before showing a description dialog. onVoiceTalkClick sits at top level and takes any
 * BaseBalloon. It needs the balloon's context to be a FragmentActivity for RxPermissions and an
 * RxAppCompatActivity for the fragment transaction.
 */
package chat.balloon

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import voicetalk.VoiceTalkDescriptionDialog
import com.tbruyelle.rxpermissions3.RxPermissions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import base.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.utils.showToast
import java.text.SimpleDateFormat

internal class OtherVoiceTalkBalloon(parentView: View, notifyDataSetChanged: () -> Unit) :
    BaseBalloon(parentView, R.id.balloon_other_voice_talk, notifyDataSetChanged) {
    private val voiceTalkView: TextView =
        parentView.findViewById(R.id.textViewVoiceTalkOther)

    private val sentAtView: TextView =
        parentView.findViewById(R.id.textViewOtherTextReceivedAt)


    override fun bind(message: Message) {
        loadView(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_VOICE_TALK == messageType

    fun loadView(
        message: Message
    ) {
        // With no locale given, the device's default locale is used. The pattern puts the AM/PM
        // marker before 12-hour time, so 14:05 shows as "PM 02:05" in an English locale.
        val dateFormat = SimpleDateFormat("a hh:mm")

        // sentAt must be non-null or this throws.
        sentAtView.text = dateFormat.format(message.sentAt!!)
        voiceTalkView.setOnClickListener {
            onVoiceTalkClick(this, message)
        }
    }
}

internal fun onVoiceTalkClick(balloon: BaseBalloon, message: Message) {
    // Permission is requested on every tap, and the result arrives in the callback below.
    RxPermissions(balloon.layout.context as FragmentActivity)
        .request(Manifest.permission.RECORD_AUDIO)
        .subscribe { granted: Boolean ->
            if (!granted) {
                // If permission is denied, a toast is shown and no dialog opens.
                balloon.layout.context.showToast(R.string.toast_voice_talk_permission)
                return@subscribe
            }

            val descriptionDialog = VoiceTalkDescriptionDialog()
            descriptionDialog.isCancelable = true
            // voiceUrl must be non-null. The dialog is added by tag through a fragment
            // transaction, not shown directly.
            descriptionDialog.setVoiceUrl(message.voiceUrl!!)
            (balloon.layout.context as RxAppCompatActivity)
                .supportFragmentManager
                .beginTransaction()
                .add(descriptionDialog, "twilioVoicetalkDescriptionDialog")
                .commit()
        }
}
