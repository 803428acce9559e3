/*
 * Renders the user's own time-limited image message in a chat row and handles taps on it. bind
 * hands the message to loadView, which sizes and loads the image, sets the shared status
 * indicators from BaseBalloon and installs both click listeners. Tapping the error icon resets the
 * send state and resends the image. Tapping the image opens PhotoViewActivity once, then stamps
 * viewedAt and saves it through MessageRepository, so every later tap only shows a toast.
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
import resources.StringResources
import kotlinx.coroutines.launch
import chat.messages.MessageUtils
import database.MessageRepository
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.utils.showToast
import java.util.Date

/**
 * Balloon for the user's own time-limited image. It shows the image with a seconds description,
 * and opens the viewer only while viewedAt is 0.
 */
internal class MeImageTimeoutBalloon(
    parentView: View,
    notifyDataSetChanged: () -> Unit
) : BaseBalloon(parentView, R.id.balloon_me_image_timeout, notifyDataSetChanged) {
    private val readCheckView: ImageView =
        parentView.findViewById(R.id.imageViewImageTimeoutReadCheck)

    private val sentAtView: TextView =
        parentView.findViewById(R.id.textViewImageTimeoutSentAt)


    private val errorView: ImageView =
        parentView.findViewById(R.id.imageViewImageTimeoutError)

    private val imageView: ImageView =
        parentView.findViewById(R.id.imageViewMessageTimeoutMe)

    private val descriptionView: TextView =
        parentView.findViewById(R.id.textViewMeTimeoutImageDescription)

    private val gifMarkView: TextView =
        parentView.findViewById(R.id.textViewMeTimeoutGifMark)

    override fun bind(message: Message) {
        loadView(message)
    }

    override fun acceptsType(messageType: Message.MessageType): Boolean =
        Message.MessageType.ME_IMAGE_TIME_OUT == messageType

    /**
     * Marks the message as sending, clears failed and resets sentAt before the resend starts, then
     * refreshes the list so the row shows the new state at once. The send runs in the hosting
     * activity's coroutine scope, so the context must be a BaseActivity or the cast throws. The
     * same refresh callback is passed twice so the list redraws on either outcome.
     */
    private fun onRetryClick(message: Message, balloon: MeImageTimeoutBalloon) {
        message.sending = true
        message.failed = false
        message.sentAt = Date()
        balloon.notifyDataSetChanged.invoke()
        (balloon.layout.context as BaseActivity).launch {
            MessageUtils.sendImageMessage(
                balloon.layout.context,
                message,
                true,
                balloon.notifyDataSetChanged,
                balloon.notifyDataSetChanged
            )
        }
    }

    private fun onPhotoClick(message: Message, balloon: MeImageTimeoutBalloon) {
        // Any nonzero viewedAt blocks viewing; only 0 lets the viewer open.
        if (message.viewedAt != 0L) {
            balloon.layout.context?.showToast(R.string.toast_image_timeout)
            return
        }

        val photoViewIntent = Intent(
            balloon.layout.context,
            PhotoViewActivity::class.java
        )
        // Both media and timeout must be non-null here or these lines throw.
        photoViewIntent.putExtra(PhotoViewActivity.urlKey, message.media!!.url)
        photoViewIntent.putExtra(
            PhotoViewActivity.timestampKey,
            message.timeout!!
        )
        balloon.layout.context.startActivity(photoViewIntent)

        // viewedAt is stamped only after startActivity and then persisted, so the viewer opens
        // before the lock takes effect. The list is not refreshed here.
        message.viewedAt = System.currentTimeMillis()
        MessageRepository.update(message)
    }

    fun loadView(
        message: Message
    ) {
        val media = message.media
        val viewWidth = ViewUtils.dpToPx(180f)
        // Keeps the media's aspect ratio at a fixed width; for example, if the 180dp width comes
        // to 540 px, a 1200x800 image gets 800 * 540 / 1200 = 360 px of height.
        val viewHeight = media!!.height * viewWidth / media.width

        gifMarkView.visibility = if (media.isGif) View.VISIBLE else View.GONE

        val timeoutDescription = StringResources[R.string.format_image_timeout]
        // timeout is divided by 1000 with truncation, so 5999 shows as 5.
        descriptionView.text = String.format(timeoutDescription, message.timeout!! / 1000)

        imageView.layoutParams.width = viewWidth.toInt()
        imageView.layoutParams.height = viewHeight.toInt()
        // Clearing first cancels any earlier Glide request on this view, so an image from a
        // previous bind cannot land after the new one.
        Glide.with(layout.context).clear(imageView)
        Glide.with(layout.context).load(media.url).into(imageView)

        showSentAt(sentAtView)
        showReadCheck(readCheckView)
        showError(errorView)

        // Listeners are set again on each bind so they capture the message currently shown, not an
        // earlier one.
        errorView.setOnClickListener {
            onRetryClick(message, this)
        }

        imageView.setOnClickListener {
            onPhotoClick(message, this)
        }
    }
}
