/*
 * Declares two empty classes, AttestKeyDto and AttestVerifyRequest.
 */
package kr.pelvara.common.safety

class AttestKeyDto

class AttestVerifyRequest
