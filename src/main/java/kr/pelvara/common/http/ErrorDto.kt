/*
 * An error body carrying only its message text.
 */
package kr.pelvara.common.http

class ErrorDto(val message: String)
