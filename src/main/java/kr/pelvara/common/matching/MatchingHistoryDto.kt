/*
 * Declares MatchingHistoryDto as an empty class with no members.
 */
package kr.pelvara.common.matching

class MatchingHistoryDto
