/*
 * Declares three empty classes: PurchaseRequest, SkuItemDto and SubscribeDto.
 */
package kr.pelvara.common.payment

class PurchaseRequest

class SkuItemDto

class SubscribeDto
