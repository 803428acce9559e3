/*
 * Declares the calls a room presenter makes on its screen: show typing, status and messages, clear
 * input and draft, hide panels, and mark messages read. isCurrentRoom checks an id against the
 * open room, and createNotifyAction returns a callback to run later rather than acting at once.
 */
package core

import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.fcm.dto.ConnectFcmDto

/** What the room presenter asks of its screen. */
interface RoomView {
    fun showTyping(nickname: String?)
    fun refreshRoom()
    fun clearDraft()
    fun isCurrentRoom(roomId: Long?): Boolean
    fun markMessagesRead()
    fun setStatus(status: ChattingActivity.Status)
    fun hideAttachPanel()
    fun clearInput()
    fun createNotifyAction(): () -> Unit
    fun hideTypingIndicators()
    fun onConnectFcm(connectFcmDto: ConnectFcmDto)
    fun showMessage(message: Message)
}
