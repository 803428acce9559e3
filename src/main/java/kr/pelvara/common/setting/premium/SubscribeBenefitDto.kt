/*
 * Declares SubscribeBenefitDto as an empty class with no members.
 */
package kr.pelvara.common.setting.premium

class SubscribeBenefitDto
