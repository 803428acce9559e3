/*
 * Binds one received video message as a blurred thumbnail with its received time. The thumbnail
 * view is sized to 180 dp wide by the media's aspect ratio and filled from thumbnailUrl through
 * Glide. A tap opens VideoViewActivity with the video URL and its width and height, and a report
 * icon opens ReportDialog.
 */
package chat.balloon

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.room.ViewUtils
import report.ReportDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity
import base.R
import jp.wasabeef.glide.transformations.BlurTransformation
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.video.VideoViewActivity
import session.Player
import java.text.SimpleDateFormat

class OtherVideoBalloon(parentView: View, notifyDataSetChanged: () -> Unit):BaseBalloon(parentView, R.id.other_video_balloon, notifyDataSetChanged) {
    private val imageViewVideoMessageOther: ImageView = parentView.findViewById(R.id.imageViewVideoMessageOther)
    private val textViewOtherVideoReceivedAt: TextView = parentView.findViewById(R.id.textViewOtherVideoReceivedAt)
    private val imageViewReportOtherVideo: ImageView = parentView.findViewById(R.id.imageViewReportOtherVideo)

    override fun bind(message: Message) = bindVideo(message)

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        when (messageType) {
            Message.MessageType.OTHER_VIDEO -> true
            else -> false
        }

    fun bindVideo(message: Message) {
        val mediaEntity = message.media
        val width = ViewUtils.dpToPx(180f)
        val resolution = mediaEntity!!.height
        // As in the image balloons, the height is media height × display width / media width. For
        // example, 1920 by 1080 media at 540 px wide gives 1080 × 540 / 1920 = 303.75, which toInt
        // truncates to 303.
        val height = resolution * width / mediaEntity.width

        with (imageViewVideoMessageOther) {
            layoutParams.width = width.toInt()
            layoutParams.height = height.toInt()
        }

        with (Glide.with(layout.context)) {
            // Clearing cancels any load still pending from this view's previous message before the
            // blurred thumbnail, with radius 25 and sampling 5, is requested.
            clear(imageViewVideoMessageOther)

            asBitmap()
                .load(mediaEntity.thumbnailUrl)
                .apply(RequestOptions.bitmapTransform(BlurTransformation(25, 5)))
                .into(imageViewVideoMessageOther)
        }

        val simpleDateFormat = SimpleDateFormat("a hh:mm")
        textViewOtherVideoReceivedAt.text = simpleDateFormat.format(message.sentAt!!)
        imageViewVideoMessageOther.setOnClickListener {
            val media = message.media
            val context = layout.context
            Intent(layout.context, VideoViewActivity::class.java).let {
                it.putExtra(VideoViewActivity.urlKey, media!!.url)
                // The media's own width and height go to the player along with the URL. They are
                // read from the message at tap time, not from the value captured during binding.
                it.putExtra(VideoViewActivity.widthKey, media.width)
                it.putExtra(VideoViewActivity.heightKey, media.height)
                context.startActivity(it)
            }
        }

        imageViewReportOtherVideo.setOnClickListener {
            val dialog = ReportDialog().apply {
                val myId = Player.userId
                setContent(myId)
            }
            (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction()
                .add(dialog, "reportDialog").commit()
        }
    }
}
