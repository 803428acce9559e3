/*
 * Carries a single room count.
 */
package kr.pelvara.common.room

class RoomCountDto(val roomCount: Int)
