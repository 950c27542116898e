/*
 * Holds one purchase's order, product, user, times and consume state, all mutable.
 */
package jp.co.calnetro.aigala.billing

data class CachedPurchase(
    var orderId: String?,
    var isConsumed: Boolean,
    var productType: String,
    var userId: String,
    var purchaseTime: Long,
    var consumeTime: Long,
    var productId: String?
)
