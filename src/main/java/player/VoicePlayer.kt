/*
 * Adds a voice talk price field and its setter to Player.
 */
package player

/** A voice talk call's description: a Player with the voice talk price. */
class VoicePlayer : Player() {
    var voiceTalkCost = 0

    fun setVoiceTalkPrice(price: Int) {
        voiceTalkCost = price
    }
}
