package jp.co.calnetro.aigala.billing

/**
 * A purchase waiting to be consumed, as the page gets it.
 */
data class PurchaseDetail(
    val purchaseToken: String,
    val products: List<String>,
    val quantity: Int,
    val purchaseState: Int,
    val purchaseTime: Long,
    val orderId: String?,
    val isAcknowledged: Boolean,
)
