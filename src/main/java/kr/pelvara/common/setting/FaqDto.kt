/*
 * Declares FaqDto as an empty class with no members.
 */
package kr.pelvara.common.setting

class FaqDto
