/*
 * Converts a stored row into the form the screen uses: the type string becomes a MessageType, the
 * millisecond time becomes a Date, and the media columns become a Media when a url exists.
 */
package kr.pelvara.common.room

import java.util.Date
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.photo.Media

class RoomMessageDto(
    val messageId: Long,
    val type: Message.MessageType,
    val text: String?,
    val media: Media?,
    val timeout: Long?,
    val mediaKey: String?,
    val sentAt: Date,
    val read: Boolean,
    val viewedAt: Long
) {
    companion object {
        /**
         * valueOf throws when the stored type names no constant; a row without a media url gets
         * null media, whatever its width and height.
         */
        fun fromEntity(entity: RoomMessage) = RoomMessageDto(
            entity.messageId, Message.MessageType.valueOf(entity.type), entity.text,
            entity.mediaUrl?.let { Media(it, entity.width, entity.height, entity.thumbnailUrl) },
            entity.timeout, entity.mediaKey, Date(entity.sentAt), entity.read, entity.viewedAt
        )
    }
}
