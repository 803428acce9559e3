package kr.pelvara.common.twilio

class TwilioAccessTokenDto

class TwilioRoomDto

enum class TwilioRoomType
