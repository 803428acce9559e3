/*
 * Binds one received image that can be opened only once. The image is sized to 180 dp wide by its
 * aspect ratio, loaded blurred through Glide and captioned with its timeout placed in a string
 * resource. A tap checks viewedAt. When it is zero, PhotoViewActivity opens with the URL and
 * timeout, then viewedAt is stamped with the current time and the message is written back through
 * MessageRepository. Any other value shows a toast instead. A report icon opens ReportDialog.
 */
package chat.balloon

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.room.ViewUtils
import report.ReportDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import database.MessageRepository
import base.R
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity
import resources.StringResources
import session.Player
import java.text.SimpleDateFormat

class OtherImageTimeoutBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_image_timeout_balloon, notifyDataSetChanged) {
    private val imageViewMessageOtherTimeout: ImageView = parentView.findViewById(R.id.imageViewMessageOtherTimeout)
    private val textViewOtherImageTimeoutReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherImageTimeoutReceivedAt)
    private val textViewTimeoutImageDescription: TextView = parentView.findViewById(R.id.textViewTimeoutImageDescription)
    private val textViewOtherImageTimeoutGifMark: TextView = parentView.findViewById(R.id.textViewOtherImageTimeoutGifMark)
    private val imageViewReportOtherImageTimeout: ImageView = parentView.findViewById(R.id.imageViewReportOtherImageTimeout)

    override fun bind(message: Message) =
        bindTimeoutImage(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        when (messageType) {
            Message.MessageType.OTHER_IMAGE_TIME_OUT -> true
            else -> false
        }

    fun bindTimeoutImage(message: Message) {
        val mediaEntity = message.media
        val width = ViewUtils.dpToPx(180f)

        val resolution = mediaEntity!!.height
        val height = resolution * width / mediaEntity.width

        // The timeout is divided by 1000 and truncated to Int before formatting, so a timeout of
        // 15500 shows as 15. A null timeout throws.
        textViewTimeoutImageDescription.text = String.format(StringResources.getString(
            R.string.timeout_format), (message.timeout!! / 1000).toInt()
        )

        val isGif = mediaEntity.isGif
        textViewOtherImageTimeoutGifMark.visibility = when (isGif) {
            true -> View.VISIBLE
            else -> View.GONE
        }

        with (imageViewMessageOtherTimeout) {
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
        }

        with (Glide.with(layout.context)) {
            clear(imageViewMessageOtherTimeout)
            // The blur uses radius 25 and sampling 5, so the list shows only a blurred preview and
            // the sharp image appears only in PhotoViewActivity.
            asBitmap()
                .load(mediaEntity.url)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
                .into(imageViewMessageOtherTimeout)
        }
        // The pattern puts the AM/PM marker before a 12-hour time, such as PM 03:07, in the
        // default locale. sentAt must be non-null.
        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        textViewOtherImageTimeoutReceivedAt.text = simpleDateFormat.format(message.sentAt!!)
        imageViewMessageOtherTimeout.setOnClickListener {
            // the image can be opened only once
            if(message.viewedAt != 0L) {
                Toast.makeText(layout.context, R.string.timeout_image_message, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val context = layout.context
            Intent(layout.context, PhotoViewActivity::class.java).let {
                it.putExtra(PhotoViewActivity.urlKey, message.media!!.url)
                // The timeout goes to the viewer under timestampKey, along with the URL.
                it.putExtra(PhotoViewActivity.timestampKey, message.timeout!!)
                context.startActivity(it)
            }
            // This is set only after the viewer starts. From then on viewedAt is nonzero, so
            // later taps show the toast instead of opening the image.
            message.viewedAt = System.currentTimeMillis()
            MessageRepository.update(message)
        }
        imageViewReportOtherImageTimeout.setOnClickListener {
            // The dialog's content is Player.userId. It is added under the tag reportDialog
            // through the activity's fragment manager, so the context must be an
            // RxAppCompatActivity.
            val dialog = ReportDialog().apply {
                val content = Player.userId
                setContent(content)
            }
            (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                .add(dialog, "reportDialog").commit()
        }
    }
}
