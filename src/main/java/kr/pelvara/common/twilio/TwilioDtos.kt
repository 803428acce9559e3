/*
 * Holds a call room's name; the token class is empty, and the room type has a single constant.
 */
package kr.pelvara.common.twilio

class TwilioAccessTokenDto

/** A call room the server made; the call's messages carry its name. */
class TwilioRoomDto(val roomName: String)

enum class TwilioRoomType { PEER_TO_PEER }
