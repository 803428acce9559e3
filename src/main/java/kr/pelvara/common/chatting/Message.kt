/*
 * Holds one chat message as the screen uses it: its type, its text or media, the timing of a
 * timeout image, its read state and the state of its send. fromDto builds a message from a row,
 * and MessageRepository.save turns one back into a row and sets its id. previous links it to
 * another message object.
 */
package kr.pelvara.common.chatting

import java.util.Date
import kr.pelvara.common.photo.Media
import kr.pelvara.common.room.RoomMessageDto

/** One chat message as the list shows it; `sending`/`failed`/`sentAt` follow its send. */
class Message(val type: MessageType) {
    enum class MessageType {
        ME_TEXT, ME_IMAGE, ME_IMAGE_TIME_OUT, ME_VIDEO, ME_AUDIO, ME_FACE_TALK, ME_VOICE_TALK,
        OTHER_TEXT, OTHER_IMAGE, OTHER_IMAGE_TIME_OUT, OTHER_VIDEO, OTHER_AUDIO, OTHER_FACE_TALK, OTHER_VOICE_TALK, NOTICE;

        /**
         * True only for OTHER_ names, so NOTICE counts with the ME_ types and is stored with other
         * set to 0.
         */
        val isOther get() = name.startsWith("OTHER_")
    }

    /** Row id in the local store once saved. */
    var id: Long? = null
    var text: String? = null
    var sending = false
    var failed = false
    var sentAt: Date? = null
    var isRead = false
    var mediaKey: String? = null
    var photo: PhotoFiles? = null
    var media: Media? = null
    /** How long a timeout image may be viewed, in milliseconds. */
    var timeout: Long? = null
    /** When a timeout image was opened; 0 while never opened. */
    var viewedAt = 0L
    var faceTalkContent: String? = null
    var voiceUrl: String? = null
    var previous: Message? = null

    companion object {
        /**
         * Copies the row's fields; photo and previous stay null, and sending and failed stay
         * false.
         */
        fun fromDto(dto: RoomMessageDto) = Message(dto.type).apply {
            id = dto.messageId
            text = dto.text
            media = dto.media
            timeout = dto.timeout
            sentAt = dto.sentAt
            isRead = dto.read
            viewedAt = dto.viewedAt
            mediaKey = dto.mediaKey
            // The single mediaKey also fills faceTalkContent and voiceUrl, so all three hold the
            // same string.
            faceTalkContent = dto.mediaKey
            voiceUrl = dto.mediaKey
        }
    }
}
