/*
 * Declares two empty classes, MessageBulkForm and MessageDto.
 */
package kr.pelvara.common.message

class MessageBulkForm

class MessageDto
