package jp.co.calnetro.aigala.billing

/**
 * A listener to be notified of changes to the purchase order status.
 */
interface BillingListener {

    /**
     * listening to the latest product information obtained from the GooglePlayStore
     */
    fun onProductDetailsUpdated(productDetails: List<ProductDetail>?) {}

    /**
     * listening for the latest user's consumption order
     */
    fun onPurchasesUpdated(purchases: List<PurchaseDetail>?) {}

    /**
     * listening callback to consume the latest order
     */
    fun onConsumeUpdated(purchase: PurchaseDetail?)

    /**
     * listening for exception callbacks for purchases,errorCode:500-509
     */
    fun trackException(errorCode: BillingErrorCode)

}
