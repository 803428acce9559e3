/*
 * Groups small shared types: two call prices, a gender enum, and the connection status a chat
 * screen can report.
 */
package kr.pelvara.common

class LottieServerProperty

class PointProperty(val faceTalkPrice: Int, val voiceTalkPrice: Int)

enum class Gender { MALE, FEMALE }

/** Only its Status is used here: the states a chat screen reports to its view. */
class ChattingActivity {
    enum class Status { CONNECTED, DISCONNECTED }
}
