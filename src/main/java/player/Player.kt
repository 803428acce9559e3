/*
 * Carries what a call needs from the room: its presenter, the user, whether video is on, and the
 * face talk price. Each setter only assigns its public field.
 */
package player

import core.RoomPresenter
import kr.pelvara.common.ranchatuser.RanchatUserDto

/** What a face talk call's description needs: the room's presenter, the user and the price. */
open class Player {
    var roomPresenter: RoomPresenter? = null
    var videoCall = false
    var ranchatUser: RanchatUserDto? = null
    var faceTalkCost = 0

    fun setPresenter(presenter: RoomPresenter) {
        roomPresenter = presenter
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoCall = enabled
    }

    fun setUser(user: RanchatUserDto) {
        ranchatUser = user
    }

    fun setFaceTalkPrice(price: Int) {
        faceTalkCost = price
    }
}
