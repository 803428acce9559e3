/*
 * Chooses the call description dialog by the player's kind, fills in the formatted price and the
 * player, then adds the dialog under the caller's tag.
 */
package app.room

import facetalk.FaceTalkDescriptionDialog
import androidx.fragment.app.FragmentActivity
import app.common.R
import player.Player
import player.VoicePlayer
import voicetalk.VoiceTalkDescriptionDialog

object DescriptionDialogs {
    /** The description of the call the player holds, with its price; confirm starts the call. */
    fun show(activity: FragmentActivity, player: Player, tag: String) {
        // Any player that is not a VoicePlayer gets the face talk dialog and its faceTalkCost.
        val dialog = if (player is VoicePlayer) {
            VoiceTalkDescriptionDialog().apply { setContent(activity.getString(R.string.format_call_price, player.voiceTalkCost)); this.player = player }
        } else {
            FaceTalkDescriptionDialog().apply { setContent(activity.getString(R.string.format_call_price, player.faceTalkCost)); this.player = player }
        }
        activity.supportFragmentManager.beginTransaction().add(dialog, tag).commit()
    }
}
