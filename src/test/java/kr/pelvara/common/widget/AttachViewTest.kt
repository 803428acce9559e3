/*
 * Exercises the attach panel of a RoomActivity built for each test against a fresh ChatServer room
 * with partner 7. The helpers click a tile and idle the main looper so its dialogs and fragments
 * appear, grant permissions through the shadow application, and read the next activity started for
 * a result. Tests check which intent and request code each tile starts when its permissions are
 * held, and that a PermissionRequestDialog is shown instead when they are not. Others check that
 * the call, agreement and audio flows reach the server or the layout.
 */
package kr.pelvara.common.widget

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import audiodialog.AudioRecordDialog
import chat.messages.MessageAdapter
import kotlinx.android.synthetic.main.activity_room.listViewMessages
import kr.pelvara.common.chatting.Message.MessageType.ME_FACE_TALK
import kr.pelvara.common.chatting.Message.MessageType.ME_VOICE_TALK
import kr.pelvara.common.Gender
import kr.pelvara.common.R
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.room.RoomDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import permission.PermissionRequestDialog
import stub.ChatServer
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class AttachViewTest {
    private lateinit var activity: RoomActivity
    private lateinit var attach: AttachView
    private var roomId = 0L

    @Before
    fun setUp() {
        ChatServer.start()
        ChatServer.reset()
        roomId = ChatServer.addRoom(7)
        val dto = RoomDto(roomId, true, false, 7, "seven", null, Gender.MALE, "token-7", "ANDROID")
        val intent = Intent(Intent.ACTION_MAIN).putExtra("key.room.dto", dto)
        activity = Robolectric.buildActivity(RoomActivity::class.java, intent).setup().get()
        attach = activity.findViewById(R.id.attachView)
        // Every test lays the panel out for a minimum screen height of 800 first.
        attach.setMinScreenHeight(800)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)
    /**
     * Idles after the click so posted dialogs, fragments and started intents are in place before
     * the test looks.
     */
    private fun click(id: Int) = attach.findViewById<View>(id).performClick().also { idle() }
    /**
     * Takes the next started intent off the shadow's queue, so each is seen once; null when none
     * is left.
     */
    private fun started() = shadowOf(activity).nextStartedActivityForResult
    private fun fragment(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag)
    private fun requestDialogs() = activity.supportFragmentManager.fragments.count { it is PermissionRequestDialog }
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun confirmAlert() = latestAlert().getButton(BUTTON_POSITIVE).performClick().also { idle() }
    private fun pickCall(index: Int) {
        click(R.id.layout_call)
        // Index 0 of the call list is face talk and 1 voice talk, as the call test pairs them.
        latestAlert().listView.performItemClick(null, index, 0)
        idle()
    }

    @Test
    fun tilesWithTheirPermissionsStartTheirIntents() {
        // With storage and camera both held, gallery starts MediaPickActivity with code 0, photo
        // 2, video 3, and capture choice 4 once its alert is confirmed.
        grant(READ_EXTERNAL_STORAGE, CAMERA)
        click(R.id.layout_gallery)
        started().let {
            assertEquals(0, it.requestCode)
            assertEquals(MediaPickActivity::class.java.name, it.intent.component?.className)
        }
        click(R.id.layout_camera_photo)
        started().let { assertEquals(2 to MediaStore.ACTION_IMAGE_CAPTURE, it.requestCode to it.intent.action) }
        click(R.id.layout_camera_video)
        started().let { assertEquals(3 to MediaStore.ACTION_VIDEO_CAPTURE, it.requestCode to it.intent.action) }
        click(R.id.layout_capture_choice)
        confirmAlert()
        started().let { assertEquals(4 to MediaStore.ACTION_IMAGE_CAPTURE, it.requestCode to it.intent.action) }
    }

    @Test
    fun tilesWithoutTheirPermissionsAskForThemInstead() {
        click(R.id.layout_gallery)
        assertEquals(1, requestDialogs())
        confirmAlert()
        assertEquals(listOf(READ_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Consumes the system request's intent so the final null check sees only starts from
        // tiles.
        started() // the system's permission request
        // Camera stays ungranted, so the three camera tiles and the face-talk call each add a
        // dialog.
        grant(READ_EXTERNAL_STORAGE, RECORD_AUDIO)
        listOf(R.id.layout_camera_photo, R.id.layout_camera_video, R.id.layout_capture_choice).forEach { click(it) }
        pickCall(0)
        assertEquals(4, requestDialogs()) // the accepted one has closed
        assertNull(started())
    }

    @Test
    fun callTileShowsUserAndPriceAndConfirmStartsTheCall() {
        grant(RECORD_AUDIO, CAMERA)
        ChatServer.faceTalkPrice = 321
        ChatServer.voiceTalkPrice = 12
        // Call list index, the description dialog's fragment tag and the price it must quote.
        val calls = listOf(Triple(0, "twilioFacetalkDescriptionDialog", 321), Triple(1, "twilioVoiceTalkDescriptionDialog", 12))
        for ((call, kind) in calls.zip(listOf(ME_FACE_TALK to "facetalk", ME_VOICE_TALK to "voicetalk"))) {
            val (index, tag, price) = call
            pickCall(index)
            waitUntil { (fragment(tag) as DialogFragment?)?.dialog?.isShowing == true }
            val dialog = (fragment(tag) as DialogFragment).dialog as AlertDialog
            assertEquals(activity.getString(R.string.format_call_price, price), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            dialog.getButton(BUTTON_POSITIVE).performClick()
            // Each confirmed call sends one message, so the count reaches index + 1.
            waitUntil { ChatServer.messages.size == index + 1 }
            val items = activity.listViewMessages.adapter.let { (it as? HeaderViewListAdapter)?.wrappedAdapter ?: it } as MessageAdapter
            waitUntil { !items.items.last().sending }
            assertEquals(kind.first, items.items.last().type)
            assertEquals(false, items.items.last().failed)
            // The message's mediaKey is the call room the server opened last.
            assertEquals(listOf(kind.second, ChatServer.callRooms.last()), ChatServer.messages.last().let { listOf(it.kind, it.fields["mediaKey"]) })
        }
    }

    @Test
    fun confirmedAgreementStaysHiddenOnLaterLayouts() {
        val agreement = attach.findViewById<View>(R.id.layout_agreement)
        assertEquals(View.VISIBLE, agreement.visibility)
        click(R.id.button_agreement_confirm)
        // A new layout pass after the confirm must not show the agreement again.
        attach.setMinScreenHeight(700)
        assertEquals(View.GONE, agreement.visibility)
    }

    @Test
    fun audioTileRecordsAndSendsTheConfirmedFileAsAnAudioMessage() {
        grant(READ_EXTERNAL_STORAGE, RECORD_AUDIO)
        click(R.id.layout_audio_record)
        val view = (fragment("audioRecordDialog") as AudioRecordDialog).requireView()
        // After two presses of the record button a single record_ file exists in the cache.
        view.findViewById<View>(R.id.button_record).performClick()
        view.findViewById<View>(R.id.button_record).performClick()
        // What the recorder would have written.
        activity.cacheDir.listFiles { f -> f.name.startsWith("record_") }!!.single().writeBytes(ByteArray(64))
        view.findViewById<View>(R.id.button_audio_confirm).performClick()
        waitUntil { ChatServer.messages.isNotEmpty() }
        val sent = ChatServer.messages.single()
        // audioSize 64 is the byte count written to the file.
        assertEquals(listOf("audio", roomId, "64"), listOf(sent.kind, sent.roomId, sent.fields["audioSize"]))
    }
}
