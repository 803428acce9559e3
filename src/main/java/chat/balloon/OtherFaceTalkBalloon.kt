package chat.balloon

import ae.FaceTalkDescriptionDialog
import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import dd.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.utils.showToast
import java.text.SimpleDateFormat

class OtherFaceTalkBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_facetalk_balloon, notifyDataSetChanged) {
    private val textViewFaceTalkOther: TextView = parentView.findViewById(R.id.textViewFaceTalkOther)
    private val textViewOtherFaceTalkReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherFaceTalkReceivedAt)

    override fun bind(message: Message) {
        textViewOtherFaceTalkReceivedAt.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
        textViewFaceTalkOther.setOnClickListener {
            val activity = layout.context as FragmentActivity
            // The description opens only when both the audio recording and camera permissions are granted.
            RxPermissions(activity)
                .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                .subscribe { granted ->
                    if (granted) {
                        val dialog = FaceTalkDescriptionDialog().apply {
                            setShouldPlayGif(true)
                            setContent(message.faceTalkContent!!)
                        }
                        activity.supportFragmentManager.beginTransaction()
                            .add(dialog, "twilioFacetalkDescriptionDialog").commit()
                    } else {
                        layout.context.showToast(R.string.permission_denied_message)
                    }
                }
        }
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_FACE_TALK == messageType
}
