// The start: Robolectric hosts the app here. Starts the chat server stand-in and the room screen
// with a room on it, sends a message, and prints what the screen shows.
// Run: mvn -q test -Dtest=RoomStart -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.content.Intent
import android.widget.HeaderViewListAdapter
import androidx.test.core.app.ApplicationProvider
import chat.messages.MessageAdapter
import kotlinx.android.synthetic.main.activity_room.buttonSend
import kotlinx.android.synthetic.main.activity_room.editTextMessage
import kotlinx.android.synthetic.main.activity_room.listViewMessages
import kr.pelvara.common.Gender
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.room.RoomDto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.ChatServer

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
}
