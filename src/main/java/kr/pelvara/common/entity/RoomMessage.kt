/*
 * Holds one stored message row as read() builds it; the read flag and the opened time stay mutable
 * so that update(entity) can write them back by messageId.
 */
package kr.pelvara.common.entity

/** A message row of the local store. */
class RoomMessage(
    val messageId: Long,
    val roomInfo: RoomInfo,
    val type: String,
    val text: String?,
    val mediaUrl: String?,
    val thumbnailUrl: String?,
    val width: Int,
    val height: Int,
    val timeout: Long?,
    val mediaKey: String?,
    val sentAt: Long,
    var read: Boolean,
    var viewedAt: Long
) {
    /**
     * otherMessage is true when the row's other column held 1.
     */
    class RoomInfo(val roomId: Long, val otherMessage: Boolean)

    /**
     * Changes only this object; the row keeps its old value until MessageRepository.update is
     * called with it.
     */
    fun markRead(read: Boolean) {
        this.read = read
    }
}
