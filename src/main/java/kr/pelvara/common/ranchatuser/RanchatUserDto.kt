/*
 * Holds a user's id, nickname, premium flag and ad flag.
 */
package kr.pelvara.common.ranchatuser

class RanchatUserDto(val id: Long, val nickname: String?, val premium: Boolean, val viewAd: Boolean)
