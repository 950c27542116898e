/*
 * Pairs each billing outcome with a numeric code and a message. Code 201 marks a consumed purchase
 * and 500–509 mark failures. BillingManager passes both values to the page's billingUtil.trace,
 * and sends failures to analytics as well.
 */
package jp.co.calnetro.aigala.billing

enum class BillingErrorCode(val code: Int, val message: String) {
    ConsumePurchaseSuccess(201, "Purchase has been consumed"),
    Unknown(500, "bill occurs an unknown error"),
    InitFailed(501, "client is not initialized"),
    Connecting(502, "client is connecting, please wait"),
    ConnectFailed(503, "client connecting failed"),
    ProductsFailed(504, "client failed to query product details"),
    PurchaseFailed(505, "client failed to get purchase"),
    UserCancel(506, "user cancel payment"),
    ConsumePurchaseFailed(507, "user failed to consume purchase"),
    WaitingConsume(508, "You already have it"),
    StoreOlderVersion(509, "Your device have an older version of the Google Play Store, please upgrade"),
}
