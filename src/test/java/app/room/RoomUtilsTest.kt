/*
 * Tests RoomUtils.addRoom against the ChatServer stub. A new room must be created on the server,
 * announced as a FriendAddedEvent on the event bus and confirmed with a toast. assertAdded waits
 * until the room named in the latest event belongs to the expected user on the stub.
 */
package app.room

import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.R
import app.event.FriendAddedEvent
import bus.EventBus
import kr.pelvara.common.photo.PhotoViewActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stub.ChatServer
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class RoomUtilsTest {
    private lateinit var activity: PhotoViewActivity
    /**
     * Subscribed when the test instance is built, before any addRoom call, so every
     * FriendAddedEvent posted during the test is recorded.
     */
    private val events = EventBus.get().toObservable(FriendAddedEvent::class.java).test()

    @Before
    fun setUp() {
        ChatServer.start().reset()
        activity = Robolectric.buildActivity(PhotoViewActivity::class.java).setup().get()
    }

    /** Waits for the room with [otherUserId] to be announced, with the friend_added toast. */
    private fun assertAdded(otherUserId: Long) {
        // The event's room id is looked up on the stub, so this passes only once the server really
        // holds that room for the user.
        waitUntil { events.values().lastOrNull()?.let { ChatServer.room(it.roomId.toLong())?.otherUserId } == otherUserId }
        assertEquals(activity.getString(R.string.friend_added), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addRoomCreatesTheRoomAndAnnouncesIt() {
        RoomUtils.addRoom(activity, 42)
        assertAdded(42)
    }

    @Test
    fun missingRoomAndRoomLimit() {
        // A null user id is refused at once with the room_not_found toast.
        RoomUtils.addRoom(activity, null)
        assertEquals(activity.getString(R.string.room_not_found), ShadowToast.getTextOfLatestToast())

        // With three rooms already on the server and premium off, the next add brings up a
        // confirmation alert first.
        repeat(3) { ChatServer.addRoom(it + 1L) }
        RoomUtils.addRoom(activity, 8)
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        // Confirming the alert goes ahead with the add.
        shadowOf(Looper.getMainLooper()).idle()
        assertAdded(8)

        // With premium on, no alert appears, so the one from the earlier add is the only alert
        // shown in this test.
        ChatServer.premium = true
        RoomUtils.addRoom(activity, 9)
        assertAdded(9)
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog })
    }

    @Test
    fun theSpinnerClosesWhenTheRequestFails() {
        // Dropped connections make the request fail, and the progress dialog must still be
        // dismissed.
        ChatServer.dropConnections = true
        RoomUtils.addRoom(activity, 42)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
    }
}
