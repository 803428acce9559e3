/*
 * Lists the push kinds; each name doubles as an action string, so renaming a constant changes that
 * action.
 */
package kr.pelvara.common.fcm

/** The kinds of push the server sends; each name is also the local broadcast's action. */
enum class FcmType {
    MESSAGE, IMAGE_MESSAGE, AUDIO_MESSAGE, VIDEO_MESSAGE, FACETALK_MESSAGE, VOICETALK_MESSAGE,
    IMAGE_TIMEOUT_MESSAGE, NOTICE, TYPING, READ_MESSAGE, ROOM_ALLOW
}
