/*
 * Request bodies for the chat API: each carries the partner's push token, client type and room id,
 * plus a payload of message text, call media key or typing state; ConnectForm and DisconnectForm
 * carry nothing.
 */
package kr.pelvara.common.chatting.http

class ChatForm(val fcmOtherToken: String?, val message: String, val otherClientType: String?, val roomId: Long?)

class TypingForm(val fcmOtherToken: String?, val otherClientType: String?, val roomId: Long?, val otherUserId: Long, val typing: String)

class VoiceTalkForm(val fcmOtherToken: String?, val mediaKey: String, val otherClientType: String?, val roomId: Long?)

class FaceTalkForm(val fcmOtherToken: String?, val mediaKey: String, val otherClientType: String?, val roomId: Long?)

class ConnectForm

class DisconnectForm
