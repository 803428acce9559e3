/*
 * Tests MessageUtils' send functions against the ChatServer stub, using a PhotoViewActivity built
 * by Robolectric as the place the sends are launched. setUp resets the server and fills Player's
 * partner fields, which the sends read. Each test launches a send with success and failure
 * callbacks. It then pumps the main looper with waitUntil until the message's own flags (id,
 * failed, sending) or the failure count show the result. Finally it checks what the server
 * recorded, what MessageRepository stored and which alert was shown.
 */
package chat.messages

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import database.MessageRepository
import java.io.File
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.chatting.PhotoFiles
import kr.pelvara.common.photo.PhotoViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import resources.R
import session.Player
import stub.ChatServer
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class SendingTest {
    private lateinit var activity: PhotoViewActivity
    /**
     * Counts onFailure calls; JUnit makes a new test instance per test, so it starts at zero each
     * time.
     */
    private var failures = 0

    @Before
    fun setUp() {
        ChatServer.start().reset()
        activity = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
        Player.otherFcmToken = "token-9"; Player.otherClientType = "ANDROID"; Player.userId = 9; Player.roomId = 3
    }

    /**
     * Starts with sending set, so the tests can see each send clear it.
     */
    private fun text(value: String) = Message(MessageType.ME_TEXT).apply { text = value; sending = true }

    private fun sendText(message: Message, onSuccess: () -> Unit = {}) = activity.launch {
        MessageUtils.sendTextMessage(activity, message, onSuccess = onSuccess, onFailure = { failures++ })
    }

    /** Waits for a failed send and gives the message of the alert it showed, closing it. */
    private fun alertOf(message: Message): String {
        // Asking for a showing dialog matters when this runs twice in one test: the earlier alert
        // was dismissed, so only the new one passes.
        waitUntil { message.failed && ShadowDialog.getLatestDialog()?.isShowing == true }
        assertFalse(message.sending)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        return alert.findViewById<TextView>(android.R.id.message)!!.text.toString().also { alert.dismiss() }
    }

    @Test
    fun textReachesTheServerAndIsStoredAsSent() {
        val message = text("hello")
        var succeeded = false
        sendText(message) { succeeded = true }
        // The test takes a set id as the sign that the send has finished.
        waitUntil { message.id != null }
        val sent = ChatServer.messages.single()
        assertEquals(listOf("text", 3L, "hello", "token-9", "ANDROID"),
            listOf(sent.kind, sent.roomId, sent.fields["message"], sent.fields["fcmOtherToken"], sent.fields["otherClientType"]))
        assertTrue(succeeded && !message.sending && !message.failed)
        val stored = MessageRepository.findLastMessage(3)!!
        // The repository keeps sentAt as epoch milliseconds, hence the comparison with .time.
        assertEquals(listOf(message.id, "hello", message.sentAt!!.time), listOf(stored.messageId, stored.text, stored.sentAt))
    }

    @Test
    fun sendsWithoutPartnerOrFileOrAcceptanceFail() {
        ChatServer.failNext(500)
        val refused = text("a")
        sendText(refused)
        waitUntil { refused.failed }
        assertEquals(null, refused.sentAt)

        Player.otherFcmToken = null
        val alone = text("b")
        sendText(alone)
        assertEquals(activity.getString(R.string.no_partner_message), alertOf(alone))

        val image = Message(MessageType.ME_IMAGE).apply { photo = PhotoFiles(File(activity.cacheDir, "gone.jpg"), isCompressed = true) }
        activity.launch { MessageUtils.sendImageMessage(activity, image, onSuccess = {}, onFailure = { failures++ }) }
        assertEquals(activity.getString(R.string.file_not_found), alertOf(image))
        // One failure each from the refused send, the missing partner and the missing file; none
        // of the three left a record on the server.
        assertEquals(3, failures)
        assertTrue(ChatServer.messages.isEmpty())
    }

    @Test
    fun aDroppedConnectionMarksVoiceTalkAndVideoFailed() {
        // Every request now loses its connection, so both sends below must report failure.
        ChatServer.dropConnections = true
        val voice = Message(MessageType.ME_VOICE_TALK).apply { mediaKey = "call-1"; sending = true }
        val video = Message(MessageType.ME_VIDEO).apply { photo = PhotoFiles(File.createTempFile("clip", ".mp4")); sending = true }
        activity.launch {
            MessageUtils.sendVoiceTalkMessage(activity, voice, {}, { failures++ })
            MessageUtils.sendVideoMessage(activity, video, {}, { failures++ })
        }
        waitUntil { failures == 2 }
        assertTrue(voice.failed && !voice.sending && video.failed && !video.sending)
    }
}
