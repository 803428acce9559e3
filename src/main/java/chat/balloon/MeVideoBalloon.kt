/*
 * Shows the user's own video message as a thumbnail sized to a fixed 180dp width with height
 * scaled by the video's aspect ratio. Tapping the thumbnail opens VideoViewActivity with the video
 * URL and dimensions. Tapping the error icon resets the send state and resends through
 * MessageUtils.sendVideoMessage. Status indicators come from the shared BaseBalloon helpers.
 */
package chat.balloon

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.room.ViewUtils
import chat.messages.MessageUtils
import com.bumptech.glide.Glide
import base.BaseActivity
import base.R
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.Media
import kr.pelvara.common.video.VideoViewActivity
import java.util.Date

internal class MeVideoBalloon(parentView: View, notifyDataSetChanged: () -> Unit) :
    BaseBalloon(parentView, R.id.balloon_me_video, notifyDataSetChanged) {

    private val readCheckView: ImageView =
        parentView.findViewById(R.id.imageViewVideoReadCheck)

    private val sentAtView: TextView =
        parentView.findViewById(R.id.textViewVideoSentAt)


    private val errorView: ImageView =
        parentView.findViewById(R.id.imageViewVideoError)

    private val thumbnailView: ImageView =
        parentView.findViewById(R.id.imageViewThumbnailMessageMe)

    override fun bind(message: Message) {
        loadView(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_VIDEO == messageType

    /**
     * Resets sending, failed and sentAt and refreshes the list before the resend is launched in
     * the BaseActivity's coroutine scope. The same refresh callback serves as both result
     * handlers.
     */
    private fun onRetryClick(message: Message, balloon: MeVideoBalloon) {
        message.sending = true
        message.failed = false
        message.sentAt = Date()
        balloon.notifyDataSetChanged.invoke()
        (balloon.layout.context as BaseActivity).launch {
            MessageUtils.sendVideoMessage(
                balloon.layout.context,
                message,
                balloon.notifyDataSetChanged,
                balloon.notifyDataSetChanged
            )
        }
    }

    /**
     * media must be non-null or the !! throws. The viewer gets the full video URL, not the
     * thumbnail, along with the media's stored width and height.
     */
    private fun onVideoClick(message: Message, balloon: MeVideoBalloon) {
        val media: Media? = message.media
        val intent = Intent(balloon.layout.context, VideoViewActivity::class.java)
        intent.putExtra(VideoViewActivity.urlKey, media!!.url)
        intent.putExtra(VideoViewActivity.widthKey, media.width)
        intent.putExtra(VideoViewActivity.heightKey, media.height)
        balloon.layout.context.startActivity(intent)
    }

    fun loadView(
        message: Message
    ) {
        val media = message.media
        val viewWidth = ViewUtils.dpToPx(180f)
        // Same sizing as the image balloons; for example, if 180dp is 540 px, a 1920x1080 video
        // gets 1080 * 540 / 1920 = 303.75, which toInt below turns into 303 px.
        val viewHeight = media!!.height * viewWidth / media.width

        thumbnailView.layoutParams.width = viewWidth.toInt()
        thumbnailView.layoutParams.height = viewHeight.toInt()
        // Clears any pending load on the reused view before loading this message's thumbnailUrl.
        Glide.with(layout.context).clear(thumbnailView)
        Glide.with(layout.context).load(media.thumbnailUrl).into(thumbnailView)

        showSentAt(sentAtView)
        showReadCheck(readCheckView)
        showError(errorView)

        errorView.setOnClickListener {
            onRetryClick(message, this)
        }

        thumbnailView.setOnClickListener {
            onVideoClick(message, this)
        }
    }
}
