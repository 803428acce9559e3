/*
 * Tests the chat message list: MessageAdapter rows inside a ListView on a PhotoViewActivity, with
 * the ChatServer stub behind every network call. Each message type must show exactly one balloon,
 * with the right text, time, image size and error icon. The tests then tap retries, long presses,
 * media, report buttons and call balloons. They check what the server, clipboard, toasts, dialogs,
 * fragments and started activities end up with.
 */
package chat.messages

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.net.Uri
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import audiodialog.AudioPlayerDialog
import base.R
import database.MessageRepository
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType.*
import kr.pelvara.common.chatting.PhotoFiles
import kr.pelvara.common.photo.Media
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.video.VideoViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import session.Player
import stub.ChatServer
import stub.Report
import testutil.find
import testutil.waitUntil

/**
 * xhdpi fixes the density at 2 px per dp, which the image-size check below relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class MessageListTest {
    private lateinit var activity: PhotoViewActivity
    private lateinit var list: ListView
    private val adapter get() = list.adapter as MessageAdapter
    /**
     * A fixed send time gives a predictable formatted time to compare against.
     */
    private val sentAt = Date(1_700_000_000_000)

    @Before
    fun setUp() {
        ChatServer.start()
        ChatServer.reset()
        // Player is shared state, so it is filled before any row is drawn. Room 3 and partner 7
        // appear again in the retry and report asserts.
        Player.otherFcmToken = "token-7"; Player.otherClientType = "ANDROID"; Player.userId = 7; Player.roomId = 3
        activity = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
        // The adapter belongs to a ListView that is the activity's content, so getView has a real
        // parent to inflate rows into.
        list = ListView(activity).apply { adapter = MessageAdapter(activity) }
        activity.setContentView(list)
    }

    /**
     * Fills every field that any message type might read, so one builder serves all types.
     */
    private fun message(type: Message.MessageType, failed: Boolean = false) = Message(type).apply {
        text = "hello"; this.sentAt = this@MessageListTest.sentAt; this.failed = failed
        // 800 by 600 gives the 4:3 ratio checked later. A timeout of 5000 ms turns up as five
        // seconds in the description, as the server's timeout field and as the viewer's timestamp
        // extra.
        media = Media("http://media/a.jpg", 800, 600, "http://media/t.jpg"); timeout = 5000
        mediaKey = "key"; faceTalkContent = "key"; voiceUrl = "http://media/v.mp3"
        // The photo points at a real temp file with some bytes in it, deleted when the JVM exits.
        photo = PhotoFiles(File.createTempFile("photo", ".jpg").apply { writeText("jpeg"); deleteOnExit() }, width = 800, height = 600)
    }

    /** Adds the message and draws its row, reusing [convertView] when given. */
    private fun show(message: Message, convertView: View? = null): ViewGroup {
        // The message is appended, and its row is drawn at the last position, count - 1.
        adapter.add(message)
        return adapter.getView(adapter.count - 1, convertView, list) as ViewGroup
    }

    /**
     * Gives the ids of the row's visible direct children. The asserts expect exactly one of them.
     */
    private fun ViewGroup.visibleBalloons() = (0 until childCount).map(::getChildAt).filter { it.visibility == View.VISIBLE }.map { it.id }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun eachMessageShowsInItsOwnBalloonWithItsTextSizeAndTime() {
        val balloons = listOf(
            ME_TEXT to R.id.balloon_me_text, ME_IMAGE to R.id.me_image_balloon, ME_IMAGE_TIME_OUT to R.id.balloon_me_image_timeout,
            ME_VIDEO to R.id.balloon_me_video, ME_FACE_TALK to R.id.me_facetalk_balloon, OTHER_TEXT to R.id.other_text_balloon,
            OTHER_IMAGE_TIME_OUT to R.id.other_image_timeout_balloon, OTHER_VIDEO to R.id.other_video_balloon,
            OTHER_VOICE_TALK to R.id.balloon_other_voice_talk, OTHER_IMAGE to R.id.other_image_balloon, ME_AUDIO to R.id.me_audio_balloon,
            OTHER_AUDIO to R.id.other_audio_balloon, OTHER_FACE_TALK to R.id.other_facetalk_balloon,
            ME_VOICE_TALK to R.id.me_voicetalk_balloon, NOTICE to R.id.notice_balloon,
        )
        var row: ViewGroup? = null
        for ((type, balloon) in balloons) {
            // The previous row is passed back as convertView, so a recycled row must hide the old
            // type's balloon when it shows the new type.
            row = show(message(type), row)
            assertEquals(type.name, listOf(balloon), row.visibleBalloons())
        }
        // NOTICE is last in the list, so the row left over is the notice row.
        assertEquals("hello", row!!.findViewById<TextView>(R.id.textViewNotice).text.toString())
        // The pattern is the AM/PM marker followed by a 12-hour time, formatted in the default
        // locale.
        val time = SimpleDateFormat("a hh:mm").format(sentAt)
        show(message(ME_TEXT)).run {
            assertEquals("hello", findViewById<TextView>(R.id.textViewMessageMe).text.toString())
            assertEquals(time, findViewById<TextView>(R.id.textViewSentAt).text.toString())
            // A message that has not failed hides its error icon.
            assertEquals(View.GONE, findViewById<View>(R.id.imageViewError).visibility)
        }
        show(message(OTHER_TEXT)).run {
            assertEquals("hello", findViewById<TextView>(R.id.textViewMessageOther).text.toString())
            assertEquals(time, findViewById<TextView>(R.id.textViewOtherTextReceivedAt).text.toString())
        }
        // 180dp at xhdpi is 360 px wide; 800x600 keeps its ratio.
        for ((type, image) in listOf(ME_IMAGE to R.id.imageViewMessageMe, OTHER_IMAGE_TIME_OUT to R.id.imageViewMessageOtherTimeout)) {
            val params = show(message(type)).findViewById<View>(image).layoutParams
            assertEquals(type.name, 360 to 270, params.width to params.height)
        }
        show(message(OTHER_IMAGE_TIME_OUT)).run {
            assertEquals("5초 동안 볼 수 있습니다", findViewById<TextView>(R.id.textViewTimeoutImageDescription).text.toString())
            assertEquals(time, findViewById<TextView>(R.id.textViewOtherImageTimeoutReceivedAt).text.toString())
        }
    }

    @Test
    fun tappingTheErrorIconOfAFailedMessageSendsItAgain() {
        val retries = listOf(
            Triple(ME_TEXT, R.id.imageViewError, "text"), Triple(ME_IMAGE, R.id.imageViewImageError, "image"),
            Triple(ME_IMAGE_TIME_OUT, R.id.imageViewImageTimeoutError, "image-timeout"),
            Triple(ME_VIDEO, R.id.imageViewVideoError, "video"), Triple(ME_FACE_TALK, R.id.imageViewFaceTalkError, "facetalk"),
            Triple(ME_AUDIO, R.id.imageViewAudioError, "audio"), Triple(ME_VOICE_TALK, R.id.imageViewVoiceTalkError, "voicetalk"),
        )
        // Each of my message types is marked failed, drawn, retried by tapping its error icon,
        // then checked on the server in turn.
        for ((type, errorId, kind) in retries) {
            val message = message(type, failed = true)
            val error = show(message).findViewById<ImageView>(errorId)
            assertEquals(kind, View.VISIBLE, error.visibility)
            error.performClick()
            // The resend runs in the background, and sending clears once it finishes.
            waitUntil { !message.sending }
            assertFalse(kind, message.failed)
            assertEquals(kind, ChatServer.messages.last().kind)
            // Every retried message goes to room 3, the Player room set in setUp.
            assertEquals(kind, 3L, ChatServer.messages.last().roomId)
            // The row is drawn fresh so the test can see that the error icon is hidden after a
            // successful resend.
            assertEquals(kind, View.GONE, adapter.getView(adapter.count - 1, null, list).findViewById<View>(errorId).visibility)
        }
        // The first message sent is the text one, and it carries the text in its message field.
        assertEquals("hello", ChatServer.messages.first().fields["message"])
        // The timeout image sends its timeout as the string form field "5000".
        assertEquals("5000", ChatServer.messages.first { it.kind == "image-timeout" }.fields["timeout"])
    }

    @Test
    fun longPressCopiesTheTextToTheClipboard() {
        for ((type, textId) in listOf(ME_TEXT to R.id.textViewMessageMe, OTHER_TEXT to R.id.textViewMessageOther)) {
            val message = message(type).apply { text = "copy of $type" }
            // A long press opens the action menu dialog, and its first row is tapped.
            show(message).findViewById<TextView>(textId).performLongClick()
            idle()
            val menu = ShadowDialog.getLatestDialog().window!!.decorView.find(RecyclerView::class.java)!!
            // Measured and laid out by hand so the menu's RecyclerView has rows to click.
            menu.measure(1000, 1000)
            menu.layout(0, 0, 1000, 1000)
            menu.getChildAt(0).performClick()
            val clipboard = activity.getSystemService(ClipboardManager::class.java)
            assertEquals(message.text, clipboard.primaryClip!!.getItemAt(0).text.toString())
            // The toast repeats the copied text after its prefix.
            assertEquals("복사되었습니다: ${message.text}", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun myTimeoutImageAndVideoThumbnailShowAStillImage() {
        val still = File(activity.cacheDir, "still.png")
        // An 8 by 6 PNG written to the cache dir gives the image loader a real file URL.
        still.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val url = Uri.fromFile(still).toString()
        for ((type, viewId) in listOf(ME_IMAGE_TIME_OUT to R.id.imageViewMessageTimeoutMe, ME_VIDEO to R.id.imageViewThumbnailMessageMe)) {
            val image = show(message(type).apply { media = Media(url, 800, 600, url) }).findViewById<ImageView>(viewId)
            // Images load asynchronously, so the test waits until a drawable is set.
            waitUntil { image.drawable != null }
        }
    }

    @Test
    fun tappingMediaOpensItsViewerAndATimeoutImageOnlyOnce() {
        val media = listOf(ME_IMAGE to R.id.imageViewMessageMe, ME_VIDEO to R.id.imageViewThumbnailMessageMe, OTHER_VIDEO to R.id.imageViewVideoMessageOther,
            OTHER_IMAGE to R.id.imageViewMessageOther)
        for ((type, viewId) in media) {
            show(message(type)).findViewById<View>(viewId).performClick()
            val opened = shadowOf(activity).nextStartedActivity
            // Images open PhotoViewActivity and videos open VideoViewActivity. Either one is given
            // the media URL, not the thumbnail URL.
            val photo = type == ME_IMAGE || type == OTHER_IMAGE
            assertEquals(type.name, (if (photo) PhotoViewActivity::class.java else VideoViewActivity::class.java).name, opened.component!!.className)
            assertEquals("http://media/a.jpg", opened.getStringExtra(if (photo) PhotoViewActivity.urlKey else VideoViewActivity.urlKey))
        }
        for ((type, viewId) in listOf(ME_AUDIO to R.id.textViewAudioMe, OTHER_AUDIO to R.id.textViewAudioOther)) {
            show(message(type)).findViewById<View>(viewId).performClick()
            idle()
            // Audio balloons open the player dialog under the audioPlayerDialog tag. It is
            // dismissed so the next check finds a new one.
            assertTrue(type.name, activity.supportFragmentManager.findFragmentByTag("audioPlayerDialog") is AudioPlayerDialog)
            (activity.supportFragmentManager.findFragmentByTag("audioPlayerDialog") as AudioPlayerDialog).dismiss()
            idle()
        }
        val images = listOf(
            Triple(OTHER_IMAGE_TIME_OUT, R.id.imageViewMessageOtherTimeout, R.string.timeout_image_message),
            Triple(ME_IMAGE_TIME_OUT, R.id.imageViewMessageTimeoutMe, R.string.toast_image_timeout),
        )
        for ((type, imageId, toast) in images) {
            // Saved first so that the tap can mark the stored message as viewed, with viewedAt
            // above 0.
            val image = show(message(type).also(MessageRepository::save)).findViewById<ImageView>(imageId)
            image.performClick()
            assertTrue(MessageRepository.findLastMessage(3)!!.viewedAt > 0)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(PhotoViewActivity::class.java.name, opened.component!!.className)
            assertEquals("http://media/a.jpg", opened.getStringExtra(PhotoViewActivity.urlKey))
            // The 5000 ms timeout reaches the viewer as the timestamp extra.
            assertEquals(5000L, opened.getLongExtra(PhotoViewActivity.timestampKey, 0))
            // A second tap opens nothing and shows that type's own toast instead.
            image.performClick()
            assertNull(type.name, shadowOf(activity).nextStartedActivity)
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun theReportButtonReportsThePartnerForThePickedReason() {
        val reasons = activity.resources.getStringArray(R.array.report_reasons)
        val buttons = listOf(OTHER_IMAGE_TIME_OUT to R.id.imageViewReportOtherImageTimeout, OTHER_VIDEO to R.id.imageViewReportOtherVideo)
        for ((index, button) in buttons.withIndex()) {
            // The loop index picks both the button and the reason, so report n must carry reason
            // n.
            show(message(button.first)).findViewById<View>(button.second).performClick()
            idle()
            val listView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Picks the reason at the loop index from the report dialog's list.
            listView.performItemClick(null, index, index.toLong())
            waitUntil { ChatServer.reports.size == index + 1 }
            // The stub records partner 7, the picked reason and an empty third field.
            assertEquals(Report(7, reasons[index], ""), ChatServer.reports.last())
        }
        // The report_done toast appears once the reports have finished.
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.report_done) }
    }

    @Test
    fun callBalloonsOpenTheirDescriptionOnlyWithThePermissions() {
        val calls = listOf(
            Triple(ME_FACE_TALK, R.id.textViewFaceTalkMe, R.string.permission_denied_message),
            Triple(OTHER_VOICE_TALK, R.id.textViewVoiceTalkOther, R.string.toast_voice_talk_permission),
            Triple(OTHER_FACE_TALK, R.id.textViewFaceTalkOther, R.string.permission_denied_message),
            Triple(ME_VOICE_TALK, R.id.textViewVoiceTalkMe, R.string.toast_voice_talk_permission),
        )
        for ((type, viewId, toast) in calls) {
            show(message(type)).findViewById<View>(viewId).performClick()
            idle()
            // RxPermissions asks through a headless fragment that is found by its tag. Calling its
            // result callback with PERMISSION_DENIED answers the pending request as refused.
            activity.supportFragmentManager.findFragmentByTag("RxPermissions")!!.onRequestPermissionsResult(42, arrayOf(), intArrayOf(PERMISSION_DENIED))
            idle()
            // A refusal shows only a toast and no dialog: face talk uses the general denial text
            // and voice talk uses its own.
            assertNull(type.name, ShadowDialog.getLatestDialog())
            assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // With both permissions granted, the same taps reach the description dialog.
        shadowOf(activity.application).grantPermissions(RECORD_AUDIO, CAMERA)
        // Face talk descriptions show faceTalkContent, "key", and voice talk descriptions show the
        // voice URL.
        for ((call, description) in calls.zip(listOf("key", "http://media/v.mp3", "key", "http://media/v.mp3"))) {
            show(message(call.first)).findViewById<View>(call.second).performClick()
            idle()
            assertEquals(description, ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        }
    }
}
