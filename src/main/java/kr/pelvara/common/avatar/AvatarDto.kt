/*
 * Declares AvatarDto as an empty class with no properties or members.
 */
package kr.pelvara.common.avatar

class AvatarDto
