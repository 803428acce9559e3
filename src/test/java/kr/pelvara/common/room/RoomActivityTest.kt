/*
 * Drives RoomActivity under Robolectric against the ChatServer stub and MessageRepository. open()
 * registers a room on the server, makes it Player's current room, seeds the local store and starts
 * the activity with a RoomDto extra. Tests then act on its views, menu and back key, or send local
 * broadcasts shaped like push messages. They use waitUntil to pump the main looper until server
 * records, list items or view state change. items() reads the MessageAdapter behind the list,
 * whatever wrapper it has.
 */
package kr.pelvara.common.room

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import app.common.Common
import app.room.MediaFiles
import chat.messages.MessageAdapter
import core.R
import database.MessageRepository
import java.util.Date
import kotlinx.android.synthetic.main.activity_room.adView
import kotlinx.android.synthetic.main.activity_room.attachView
import kotlinx.android.synthetic.main.activity_room.buttonAttach
import kotlinx.android.synthetic.main.activity_room.buttonLeave
import kotlinx.android.synthetic.main.activity_room.buttonPickImage
import kotlinx.android.synthetic.main.activity_room.buttonSend
import kotlinx.android.synthetic.main.activity_room.editTextMessage
import kotlinx.android.synthetic.main.activity_room.listViewMessages
import kr.pelvara.common.Gender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.fcm.FcmType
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import session.Player
import stub.ChatServer
import testutil.find
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class RoomActivityTest {
    /**
     * Started as the test object is built; the reset in setUp clears what earlier tests left on
     * it.
     */
    private val server = ChatServer.start()
    private lateinit var controller: ActivityController<RoomActivity>

    @Before
    fun setUp() {
        server.reset()
        // broadcast() gets its LocalBroadcastManager from Common.application.
        Common.application = ApplicationProvider.getApplicationContext()
    }

    private fun open(allow: Boolean = true, stored: String? = null): RoomActivity {
        val roomId = server.addRoom(7, allow)
        Player.roomId = roomId
        // Clears the room's stored messages, so the list shows only what this test seeds.
        MessageRepository.deleteAll(roomId)
        stored?.let { MessageRepository.save(Message(Message.MessageType.OTHER_TEXT).apply { text = it; sentAt = Date() }) }
        // Partner 7 named 상대, which becomes the activity's title; the dto travels under
        // key.room.dto.
        val dto = RoomDto(roomId, allow, false, 7, "상대", null, Gender.FEMALE, "token-7", "ANDROID")
        val intent = Intent(ApplicationProvider.getApplicationContext(), RoomActivity::class.java).putExtra("key.room.dto", dto)
        controller = Robolectric.buildActivity(RoomActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Once the list has header or footer views, such as the typing footer, its adapter is a
     * HeaderViewListAdapter, so the MessageAdapter is unwrapped from it.
     */
    private fun RoomActivity.items() = (((listViewMessages.adapter as? HeaderViewListAdapter)?.wrappedAdapter ?: listViewMessages.adapter) as MessageAdapter).items

    /**
     * Shaped like a push: the action is the FcmType name and the room id travels as a string.
     */
    private fun broadcast(action: FcmType, roomId: Long, message: String) = LocalBroadcastManager.getInstance(Common.application)
        .sendBroadcast(Intent(action.name).putExtra("roomId", roomId.toString()).putExtra("message", message))

    @Test
    fun showsStoredMessagesAndSendsTypedText() {
        // With viewAd on, the activity shows its ad view, which the ad stub reports loaded at
        // once.
        server.viewAd = true
        val activity = open(stored = "안녕")
        assertEquals("상대", activity.title)
        val roomId = Player.roomId!!
        assertEquals(listOf("안녕"), activity.items().map { it.text })
        activity.editTextMessage.setText("반가워")
        activity.buttonSend.performClick()
        // One click gives both a typing record and a text message carrying the typed words, and
        // clears the field.
        waitUntil { server.messages.isNotEmpty() && server.typings.isNotEmpty() && activity.adView.visibility == View.VISIBLE }
        assertEquals("반가워", server.typings[0].typing)
        assertEquals("반가워", server.messages[0].fields["message"])
        assertEquals("", activity.editTextMessage.text.toString())
        // Index 1 is the sent message, after the seeded one.
        waitUntil { !activity.items()[1].sending }
        assertEquals(2, MessageRepository.findLatestMessages(roomId, 100).size)
        waitUntil { server.reads.isNotEmpty() }
    }

    @Test
    fun capturedImagesAreSentAsImageAndTimeoutImage() {
        val activity = open()
        // Codes 2 and 4 are the requests of the camera-photo and capture-choice tiles seen in
        // AttachViewTest; the first is sent as image, the second as image-timeout with a 10000
        // timeout.
        for (requestCode in listOf(2, 4)) {
            // A 40x30 JPEG is written to a new MediaFiles image file before each result, as the
            // camera's output.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, MediaFiles.createImageFile().outputStream())
            activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode)
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        waitUntil { server.messages.size == 2 }
        assertEquals(setOf("image", "image-timeout"), server.messages.map { it.kind }.toSet())
        assertEquals("10000", server.messages.single { it.kind == "image-timeout" }.fields["timeout"])
        // Urls still naming temp_image are left out; two distinct ones must remain.
        assertEquals(2, activity.items().mapNotNull { it.media?.url }.filter { "temp_image" !in it }.toSet().size) // each keeps its own file
    }

    @Test
    fun broadcastsShowPartnerMessagesAndTyping() {
        val activity = open()
        val roomId = Player.roomId!!
        broadcast(FcmType.TYPING, roomId, "입력")
        waitUntil { activity.listViewMessages.footerViewsCount == 1 }
        val typingText = activity.findViewById<TextView>(R.id.textViewMessageTypingMessage)
        assertEquals("입력", typingText.text)
        // The typing footer hides itself again without any further broadcast.
        waitUntil { typingText.visibility == View.GONE }
        broadcast(FcmType.MESSAGE, roomId, "새 메시지")
        // A message for another room is dropped, so only one item appears.
        broadcast(FcmType.MESSAGE, roomId + 1, "다른 방")
        waitUntil { activity.items().isNotEmpty() }
        assertEquals(listOf("새 메시지"), activity.items().map { it.text })
        broadcast(FcmType.READ_MESSAGE, roomId, "")
        waitUntil { activity.items()[0].isRead }
    }

    @Test
    fun allowEnablesInputOfAnUnallowedRoom() {
        val activity = open(allow = false)
        assertFalse(activity.editTextMessage.isEnabled)
        activity.buttonPickImage.performClick()
        waitUntil { activity.editTextMessage.isEnabled }
        assertTrue(server.room(Player.roomId!!)!!.allowed)
    }

    @Test
    fun leaveFinishesAndDropsTheRoom() {
        val activity = open()
        val roomId = Player.roomId!!
        activity.buttonLeave.performClick()
        waitUntil { activity.isFinishing }
        assertNull(server.room(roomId))
    }

    @Test
    fun menuDeletesAllMessagesAndTransfersPoints() {
        val activity = open()
        val roomId = Player.roomId!!
        broadcast(FcmType.MESSAGE, roomId, "지울 메시지")
        waitUntil { activity.items().size == 1 }
        // Checked without waiting, so deleting clears the list and the store at once.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuDeleteAll))
        assertTrue(activity.items().isEmpty())
        assertTrue(MessageRepository.findLatestMessages(roomId, 100).isEmpty())
        activity.onOptionsItemSelected(RoboMenuItem(R.id.menuPointTransfer))
        // Runs the posted work so the transfer dialog is showing.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.window!!.decorView.find(EditText::class.java)!!.setText("30")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { server.transfers.isNotEmpty() }
        // Sending 30 leaves the server's balance at 970.
        assertEquals(970, server.points)
    }

    @Test
    fun backClosesTheAttachPanelFirstAndDestroyMarksTheLastReceivedMessageRead() {
        val activity = open()
        val roomId = Player.roomId!!
        activity.attachView.setMinScreenHeight(800)
        activity.buttonAttach.performClick()
        // The first back closes the open attach panel; only the second finishes.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // Still reaches the list after finishing, before destroy.
        broadcast(FcmType.MESSAGE, roomId, "읽을 메시지")
        waitUntil { activity.items().size == 1 }
        // Destroying marks the last received message read in the store and clears Player's current
        // room.
        controller.destroy()
        assertTrue(MessageRepository.findLastMessage(roomId)!!.read)
        assertNull(Player.roomId)
    }
}
