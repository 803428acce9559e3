/*
 * Declares three empty classes: MessageForm, OtherUserDto and SearchProperty.
 */
package kr.pelvara.common.friend

class MessageForm

class OtherUserDto

class SearchProperty
