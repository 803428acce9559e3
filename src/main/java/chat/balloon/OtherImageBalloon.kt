/*
 * Draws the partner's image. It is sized from the media's aspect ratio, loaded with Glide and
 * shown with its time; a tap opens PhotoViewActivity on the image url.
 */
package chat.balloon

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.room.ViewUtils
import com.bumptech.glide.Glide
import base.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity
import java.text.SimpleDateFormat

class OtherImageBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_image_balloon, notifyDataSetChanged) {
    private val imageViewMessageOther: ImageView = parentView.findViewById(R.id.imageViewMessageOther)
    private val textViewOtherImageReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherImageReceivedAt)

    override fun bind(message: Message) =
        bindImage(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.OTHER_IMAGE == messageType

    fun bindImage(message: Message) {
        val mediaEntity = message.media
        // 180dp wide, the height following the media's aspect ratio, as in the other image balloons.
        val width = ViewUtils.dpToPx(180f)
        // Computed as floats: a 1080x1920 image at density 3.0 gives 540 by 960 pixels.
        val height = mediaEntity!!.height * width / mediaEntity.width
        with (imageViewMessageOther) {
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
        }
        with (Glide.with(layout.context)) {
            // Cancels any load still pending for this reused view, so an older image cannot arrive
            // after the new one.
            clear(imageViewMessageOther)
            // Loaded as a Bitmap, so an animated image shows a single frame.
            asBitmap()
                .load(mediaEntity.url)
                .into(imageViewMessageOther)
        }
        textViewOtherImageReceivedAt.text = SimpleDateFormat("a hh:mm").format(message.sentAt!!)
        imageViewMessageOther.setOnClickListener {
            // The url is read when the image is tapped, from the message bound at that time.
            val intent = Intent(layout.context, PhotoViewActivity::class.java).apply {
                putExtra(PhotoViewActivity.urlKey, message.media!!.url)
            }
            layout.context.startActivity(intent)
        }
    }
}
