/*
 * Chat room logic. Each send builds a message marked sending and shows it at once, then hands it
 * to MessageUtils in the activity's coroutine scope, with one redraw callback per outcome. Pushes
 * that arrive as broadcasts are relayed to the bus, applied to the view, or turned into partner
 * messages that are saved and shown. The view must be a BaseActivity, because the scope, fragment
 * manager, cache and content resolver all come from casting it.
 */
package core

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.http.RetrofitManager
import app.room.ImageUtils
import app.room.MediaFiles
import audiodialog.AudioRecordDialog
import base.BaseActivity
import bus.EventBus
import chat.messages.MessageUtils
import database.MessageRepository
import event.RoomAllowEvent
import java.io.File
import java.util.Date
import kotlinx.coroutines.launch
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType
import kr.pelvara.common.chatting.PhotoFiles
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.photo.Media
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.twilio.TwilioRoomType
import session.Player

/** The room screen's logic: sends what the user makes and turns pushes into what the screen shows. */
class RoomPresenter(private val view: RoomView) {
    /**
     * A getter that casts on each use; a view that is not a BaseActivity throws ClassCastException
     * on first use.
     */
    private val activity get() = view as BaseActivity

    fun sendText(text: String) {
        // Blank text, whitespace included, sends nothing and leaves the input as it is.
        if (text.isBlank()) return
        val message = newMessage(MessageType.ME_TEXT).apply { this.text = text }
        // Cleared after the message is shown but before the send finishes.
        view.clearInput()
        activity.launch {
            MessageUtils.sendTextMessage(activity, message, onSuccess = view.createNotifyAction(), onFailure = view.createNotifyAction())
        }
    }

    fun sendImage(uri: Uri) = sendImage(uri, MessageType.ME_IMAGE)

    fun sendTimeoutImage(uri: Uri) = sendImage(uri, MessageType.ME_IMAGE_TIME_OUT)

    /** Sends a picked or captured image or video. */
    fun sendMedia(entity: MediaEntity) {
        // Media that is not a video takes the plain image path.
        if (!entity.isVideo()) return sendImage(entity.uri!!)
        val file = fileOf(entity.uri!!)
        val retriever = MediaMetadataRetriever()
        // A file the retriever cannot read yields null: no thumbnail is written, and the width and
        // height are sent as 0.
        val frame = try {
            retriever.setDataSource(file.path)
            retriever.frameAtTime
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
        // The thumbnail is named after the video, so clip.mp4 gives clip_thumb.jpg in the cache.
        val thumb = File(activity.cacheDir, file.nameWithoutExtension + "_thumb.jpg")
        frame?.let { bitmap -> thumb.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) } }
        val message = newMessage(MessageType.ME_VIDEO).apply {
            // The same frame size goes into both the upload files and the displayed media.
            photo = PhotoFiles(file, thumb, frame?.width ?: 0, frame?.height ?: 0, true)
            media = Media(Uri.fromFile(file).toString(), frame?.width ?: 0, frame?.height ?: 0, Uri.fromFile(thumb).toString())
        }
        view.hideAttachPanel()
        activity.launch {
            MessageUtils.sendVideoMessage(activity, message, view.createNotifyAction(), view.createNotifyAction())
        }
    }

    /** Opens the recorder; the recording it hands back is sent as an audio message. */
    fun startAudioRecord() {
        // The callback runs only when the recorder hands back a file; hiding the panel and adding
        // the dialog happen right away.
        val dialog = AudioRecordDialog { file ->
            val message = newMessage(MessageType.ME_AUDIO).apply {
                // Width and height are 0, since audio has no frame.
                photo = PhotoFiles(file, isCompressed = true)
                media = Media(Uri.fromFile(file).toString(), 0, 0)
            }
            activity.launch {
                MessageUtils.sendAudioMessage(activity, message, view.createNotifyAction(), view.createNotifyAction())
            }
        }
        view.hideAttachPanel()
        activity.supportFragmentManager.beginTransaction().add(dialog, "audioRecordDialog").commit()
    }

    /** Starts the call [call] describes: a call room from the server, then a face talk or voice talk message naming it. */
    fun startCall(call: player.Player) {
        activity.launch {
            // With no response body the coroutine ends before any message is built or shown.
            val room = RetrofitManager.getChatApi().createTwilioRoom(TwilioRoomType.PEER_TO_PEER).body() ?: return@launch
            val voice = !call.videoCall
            val message = newMessage(if (voice) MessageType.ME_VOICE_TALK else MessageType.ME_FACE_TALK).apply {
                // The room name goes into mediaKey, faceTalkContent and voiceUrl alike, so either
                // message type carries it.
                mediaKey = room.roomName
                faceTalkContent = mediaKey
                voiceUrl = mediaKey
            }
            if (voice) MessageUtils.sendVoiceTalkMessage(activity, message, view.createNotifyAction(), view.createNotifyAction())
            else MessageUtils.sendFaceTalkMessage(activity, message, view.createNotifyAction(), view.createNotifyAction())
        }
    }

    fun deleteAllMessages() {
        // Without a current room id nothing is deleted and the view is not refreshed.
        MessageRepository.deleteAll(Player.roomId ?: return)
        view.refreshRoom()
    }

    /** A push of the room's partner, delivered as a local broadcast whose action is its FcmType. */
    fun onBroadcast(action: String, intent: Intent) {
        // roomId arrives as a string; a missing or non-numeric value becomes null.
        val roomId = intent.getStringExtra("roomId")?.toLongOrNull()
        // ROOM_ALLOW is relayed to the bus for any room, ahead of the current-room check.
        if (action == FcmType.ROOM_ALLOW.name) {
            roomId?.let { EventBus.get().post(RoomAllowEvent(it)) }
            return
        }
        // Every other push must be for the room on screen, as isCurrentRoom decides.
        if (!view.isCurrentRoom(roomId)) return
        // Typing and read pushes return at once and unknown actions only refresh the room; every
        // other action selects the partner's message type.
        val type = when (action) {
            FcmType.TYPING.name -> return view.showTyping(intent.getStringExtra("message"))
            FcmType.READ_MESSAGE.name -> return view.markMessagesRead()
            FcmType.MESSAGE.name -> MessageType.OTHER_TEXT
            FcmType.IMAGE_MESSAGE.name -> MessageType.OTHER_IMAGE
            FcmType.AUDIO_MESSAGE.name -> MessageType.OTHER_AUDIO
            FcmType.VIDEO_MESSAGE.name -> MessageType.OTHER_VIDEO
            FcmType.FACETALK_MESSAGE.name -> MessageType.OTHER_FACE_TALK
            FcmType.VOICETALK_MESSAGE.name -> MessageType.OTHER_VOICE_TALK
            FcmType.IMAGE_TIMEOUT_MESSAGE.name -> MessageType.OTHER_IMAGE_TIME_OUT
            FcmType.NOTICE.name -> MessageType.NOTICE
            else -> return view.refreshRoom()
        }
        // sentAt is the time the push is handled on this device.
        val message = Message(type).apply {
            text = intent.getStringExtra("message")
            sentAt = Date()
            mediaKey = intent.getStringExtra("mediaKey")
            faceTalkContent = mediaKey
            voiceUrl = mediaKey
            timeout = intent.getStringExtra("timeout")?.toLongOrNull()
            // Media is built only when a url extra exists; a missing or non-numeric width or
            // height becomes 0.
            media = intent.getStringExtra("url")?.let {
                Media(it, intent.getStringExtra("width")?.toIntOrNull() ?: 0, intent.getStringExtra("height")?.toIntOrNull() ?: 0, intent.getStringExtra("thumbnailUrl"))
            }
        }
        // Saved before it is shown.
        MessageRepository.save(message)
        view.hideTypingIndicators()
        view.showMessage(message)
    }

    private fun sendImage(uri: Uri, type: MessageType) {
        // Width and height come from the file header; an unreadable image gives -1 for both.
        val file = fileOf(uri)
        val (width, height) = ImageUtils.getImageSize(file.path)
        val message = newMessage(type).apply {
            photo = PhotoFiles(file, width = width, height = height)
            media = Media(Uri.fromFile(file).toString(), width, height)
            // Only timeout images get a timeout, here 10000 ms.
            if (type == MessageType.ME_IMAGE_TIME_OUT) timeout = TIMEOUT_IMAGE_MILLIS
        }
        view.hideAttachPanel()
        activity.launch {
            MessageUtils.sendImageMessage(activity, message, type == MessageType.ME_IMAGE_TIME_OUT, view.createNotifyAction(), view.createNotifyAction())
        }
    }

    /** A new message of mine, shown at once as sending. */
    private fun newMessage(type: MessageType) = Message(type).also {
        // sending and sentAt are set before showMessage, so the first draw already hides the time,
        // as showSentAt does for a message that is sending.
        it.sending = true
        it.sentAt = Date()
        view.showMessage(it)
    }

    /**
     * The file behind a Uri; content from another app, and a capture (whose temp file the next
     * capture reuses), is copied into the cache first.
     */
    private fun fileOf(uri: Uri): File {
        // A file Uri inside the cache/media directory counts as a camera capture.
        val captured = uri.scheme == "file" && File(uri.path!!).parentFile == MediaFiles.getTempImageFile().parentFile
        // Other file Uris and Uris without a scheme are used in place, with no copy.
        if (!captured && (uri.scheme == null || uri.scheme == "file")) return File(uri.path!!)
        // nanoTime gives each copy its own name, so earlier copies stay intact.
        val copy = File(activity.cacheDir, "picked_" + System.nanoTime())
        // When openInputStream returns null, nothing is written and the returned file does not
        // exist.
        activity.contentResolver.openInputStream(uri)?.use { input -> copy.outputStream().use { input.copyTo(it) } }
        return copy
    }

    companion object {
        /** How long the partner may look at a timeout image. */
        const val TIMEOUT_IMAGE_MILLIS = 10_000L
    }
}
