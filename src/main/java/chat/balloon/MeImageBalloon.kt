/*
 * Binds one outgoing image message. The image view is sized to a fixed 180 dp width, with the
 * height kept to the media's aspect ratio, and the picture is loaded as a bitmap with Glide. The
 * shared sent-time, read-check and error helpers then run, and two taps are wired. The error icon
 * resends the message after resetting it to sending, and the image opens full screen in
 * PhotoViewActivity.
 */
package chat.balloon

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.room.ViewUtils
import com.bumptech.glide.Glide
import base.BaseActivity
import base.R
import chat.messages.MessageUtils
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity
import java.util.Date

class MeImageBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.me_image_balloon, notifyDataSetChanged) {
    private val imageViewImageReadCheck: ImageView = parentView.findViewById(R.id.imageViewImageReadCheck)
    private val textViewImageSentAt: TextView = parentView.findViewById(R.id.textViewImageSentAt)
    private val imageViewImageError: ImageView = parentView.findViewById(R.id.imageViewImageError)
    private val imageViewMessageMe: ImageView = parentView.findViewById(R.id.imageViewMessageMe)
    private val textViewGifMark: TextView = parentView.findViewById(R.id.textViewGifMark)

    override fun bind(message: Message) =
        bindImage(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        when (messageType) {
            Message.MessageType.ME_IMAGE -> true
            else -> false
        }

    fun bindImage(message: Message) {
        val mediaEntity = message.media
        val width = ViewUtils.dpToPx(180f)
        // The height follows the media's aspect ratio. For example, if 180 dp comes to 540 px and
        // the media is 600 wide and 900 high, the height is 900 × 540 / 600 = 810. The media must
        // be non-null or the !! throws.
        val height = mediaEntity!!.height * width / mediaEntity.width
        with (imageViewMessageMe) {
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
        }
        val isGif = mediaEntity.isGif
        textViewGifMark.visibility = if(isGif) View.VISIBLE else View.GONE

        with (Glide.with(layout.context)) {
            // Clearing first cancels any load still pending for this recycled view, so an earlier
            // message's image cannot land in it. asBitmap makes a GIF show as a still frame, which
            // leaves the GIF mark as the sign that it animates.
            clear(imageViewMessageMe)
            asBitmap()
                .load(mediaEntity.url)
                .into(imageViewMessageMe)
        }
        showSentAt(textViewImageSentAt)
        showReadCheck(imageViewImageReadCheck)
        showError(imageViewImageError)
        // Retries in the same order as the face talk balloon: the flags are reset and the list
        // refreshed first, then the send runs on the BaseActivity scope with the refresh as both
        // callbacks.
        imageViewImageError.setOnClickListener {
            message.sending = true
            message.failed = false
            message.sentAt = Date()
            notifyDataSetChanged()

            (layout.context as BaseActivity).launch {
                MessageUtils.sendImageMessage(
                    layout.context, message,
                    onSuccess = notifyDataSetChanged, onFailure = notifyDataSetChanged
                )
            }
        }
        imageViewMessageMe.setOnClickListener {
            val context = layout.context
            val intent =
                Intent(context, PhotoViewActivity::class.java).apply {
                    putExtra(PhotoViewActivity.urlKey, message.media!!.url)
                }
            layout.context.startActivity(intent)
        }
    }
}
