package jp.co.calnetro.aigala.billing

/**
 * Google Billing at the front and back ends of private data
 * @param accountId Unique placeholder provided by you for a user or account.
 * @param orderId order id
 */
data class ObfuscatedInfo (
    val accountId: String,
    val orderId: String?
)
