// The start: Robolectric hosts the app here. Starts the chat server stand-in and the room screen
// with a room on it, sends a message, and prints what the screen shows; the other methods open
// the parts the room screen doesn't: phone verification, text input and adding a room.
// Run: mvn -q test -Dtest=RoomStart -Dsurefire.failIfNoSpecifiedTests=false (or RoomStart#phoneVerify)
package example

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import androidx.test.core.app.ApplicationProvider
import app.R
import app.input.InputFragment
import app.phoneverify.PhoneVerifyDialog
import app.room.RoomUtils
import chat.messages.MessageAdapter
import com.google.firebase.auth.FirebaseAuth
import kotlinx.android.synthetic.main.activity_room.buttonSend
import kotlinx.android.synthetic.main.activity_room.editTextMessage
import kotlinx.android.synthetic.main.activity_room.listViewMessages
import kr.pelvara.common.Gender
import kr.pelvara.common.photo.PhotoViewActivity
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.room.RoomDto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import storage.TextStore
import stub.ChatServer
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class RoomStart {
    @Test
    fun start() {
        val server = ChatServer.start()
        val roomId = server.addRoom(otherUserId = 2)
        val room = RoomDto(roomId, true, false, 2, "별빛", null, Gender.FEMALE, "token-2", "ANDROID")
        val intent = Intent(ApplicationProvider.getApplicationContext(), RoomActivity::class.java).putExtra("key.room.dto", room)
        val activity = Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get()
        println("server: " + System.getProperty("chat.api.url"))
        println("room ${room.roomId} with ${activity.title}, input enabled: ${activity.editTextMessage.isEnabled}")
        activity.editTextMessage.setText("안녕하세요")
        activity.buttonSend.performClick()
        val adapter = activity.listViewMessages.adapter.let { (it as? HeaderViewListAdapter)?.wrappedAdapter ?: it } as MessageAdapter
        val end = System.currentTimeMillis() + 5000
        while (adapter.items.any { it.sending } && System.currentTimeMillis() < end) {
            shadowOf(activity.mainLooper).idle()
            Thread.sleep(10)
        }
        adapter.items.forEach { println("list: ${it.type} \"${it.text}\" sent=${!it.sending && !it.failed}") }
        println("server received: " + server.messages.map { it.fields["message"] })
    }

    private fun host() = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()

    @Test
    fun phoneVerify() {
        val server = ChatServer.start()
        val dialog = PhoneVerifyDialog()
        val activity = host()
        activity.supportFragmentManager.beginTransaction().add(dialog, "verify").commitNow()
        val view = dialog.requireView()
        view.findViewById<EditText>(R.id.edit_phone_number).setText("010-1234-5678")
        view.findViewById<Button>(R.id.send_code_button).performClick()
        shadowOf(activity.mainLooper).idle()
        val code = FirebaseAuth.getInstance().inbox.getValue("+821012345678")
        println("code sent: $code")
        view.findViewById<EditText>(R.id.edit_verify_code).setText(code)
        view.findViewById<Button>(R.id.verify_code_button).performClick()
        waitUntil { server.authTokens.isNotEmpty() && !dialog.isAdded }
        println("server received auth tokens: ${server.authTokens}")
        println("dialog closed: ${!dialog.isAdded}")
    }

    @Test
    fun textInput() {
        val fragment = InputFragment().apply { submitCallback = { println("submitted") } }
        val activity = host()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        fragment.rootView.findViewById<EditText>(R.id.editText).setText("my name")
        fragment.rootView.findViewById<Button>(R.id.submitButton).performClick()
        shadowOf(activity.mainLooper).idle()
        println("TextStore holds: ${TextStore.store.load()}, fragment closed: ${!fragment.isAdded}")
    }

    @Test
    fun addRoom() {
        val server = ChatServer.start()
        val activity = host()
        RoomUtils.addRoom(activity, 42)
        RoomUtils.addRoom(activity, 43)
        waitUntil { ShadowToast.shownToastCount() == 2 }
        println("toasts: ${ShadowToast.shownToastCount()}, the last: ${ShadowToast.getTextOfLatestToast()}")
        println("server rooms: ${server.rooms.values}")
    }
}
