/*
 * Wraps the BillingClient from the Play Billing library to load product prices, launch purchase
 * flows, and acknowledge or consume purchases for a single product type (subscription or in-app)
 * at a time. getProductDetails connects on demand and queues product IDs until setup finishes;
 * queryProductDetails then caches ProductDetails in productDetailsMap and sends simplified
 * ProductDetail objects to the BillingListener. New purchases, from the purchase flow or from
 * queryPurchases, are keyed by purchase token in waitingPurchaseDetailMap and reported to the
 * listener. The caller later passes those tokens to consumePurchaseList, which acknowledges or
 * consumes each one and records consumed orders in shared preferences. The productType field is
 * shared state, so the most recent getProductDetails call decides the type used by every later
 * query and purchase.
 */
package jp.co.calnetro.aigala.billing

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties
import java.math.BigDecimal
import java.math.RoundingMode
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import jp.co.calnetro.aigala.tracking.EventName
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bounds for the reconnect backoff in retryBillingConnection: the first retry waits one second and
 * the delay doubles up to the two-minute cap.
 */
private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 120000L

/**
 * Acts as both the purchase-update listener and the connection-state listener of the BillingClient
 * it builds, so every billing callback ends up in this class.
 */
class BillingCore(
    ctx: Context,
    listener: BillingListener,
    private val defaultScope: CoroutineScope
) : PurchasesUpdatedListener,
    BillingClientStateListener {

    private var context: Context = ctx
    private var billingListener: BillingListener = listener
    /**
     * Set only by getProductDetails; queryPurchases, buyProduct, the history query and cache
     * entries all read it, so mixing SUBS and INAPP calls switches the type for every later
     * operation.
     */
    private var productType: String = BillingClient.ProductType.SUBS

    //user payment:product details <----> product details
    private val productDetailsMap = HashMap<String, ProductDetails>()

    //user payment:purchase detail <----> purchase
    internal var waitingPurchaseDetailMap = HashMap<String, PurchaseDetail>()

    //consumed purchases, persisted in shared preferences
    private var cachedConsumedPurchaseList: ArrayList<CachedPurchase>? = null
    
    /**
     * While this flag is true, getProductDetails reports Connecting instead of starting another
     * connection; onBillingSetupFinished clears it.
     */
    private var billingClientConnecting: Boolean = false

    /**
     * Recorded by buyProduct so that onPurchasesUpdated reports only purchases that contain this
     * product ID.
     */
    private var buyingProductId: String? = null
    /**
     * Current backoff delay; doubled after each failed setup and reset to the start value when
     * setup succeeds.
     */
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS

    /**
     * Built once, in createClient; the connection itself is started lazily by getProductDetails.
     */
    var billingClient: BillingClient? = null
        private set

    /**
     * Product IDs requested while the client was not ready; they are queried together once setup
     * succeeds, and the set is cleared after each query attempt.
     */
    private val waitingQueryProductIdSet = HashSet<String>()

    /**
     * Runs the delayed reconnect attempts on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        createClient()
    }

    /**
     * Builds the client only when none exists, with pending purchases enabled and this object as
     * the purchase listener. If the product-details feature is not supported, it reports
     * StoreOlderVersion but keeps the client.
     */
    private fun createClient() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build()
            val featureSupported = billingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
            if (featureSupported.responseCode != BillingClient.BillingResponseCode.OK) {
                billingListener.trackException(BillingErrorCode.StoreOlderVersion)
            }
        }
    }

    /**
     * Null or empty ID lists and unknown product types return without a query. When the client is
     * ready, the query runs on defaultScope; otherwise the IDs are queued and a connection is
     * started, and onBillingSetupFinished calls back here with the queued IDs.
     */
    fun getProductDetails(productIds: List<String>?, productType: String) {
        if (productIds.isNullOrEmpty()) {
            return
        }
        if (productType != BillingClient.ProductType.SUBS && productType != BillingClient.ProductType.INAPP) {
            Log.e(TAG, "productType is not correct")
            return
        }
        // Stored before the readiness check, so a queued request keeps this type until the
        // connection finishes.
        this.productType = productType
        if (billingClient == null) {
            billingListener.trackException(BillingErrorCode.InitFailed)
            return
        }
        if (billingClient!!.isReady) {
            defaultScope.launch {
                queryProductDetails(productIds)
            }
        } else {
            // HashSet merging means repeated requests for the same ID made before the connection
            // finishes are queried only once.
            waitingQueryProductIdSet.addAll(productIds)
            if (billingClientConnecting) {
                billingListener.trackException(BillingErrorCode.Connecting)
            } else {
                billingClient?.startConnection(this)
            }
            return
        }
    }

    /**
     * Queries every ID in waitingQueryProductIdSet, not just the argument, so IDs queued earlier
     * ride along. On success it fills productDetailsMap and notifies the listener once with the
     * whole list; on any failure it reports ProductsFailed.
     */
    private suspend fun queryProductDetails(productIdList: List<String>){
        waitingQueryProductIdSet.addAll(productIdList)
        val productList = ArrayList<QueryProductDetailsParams.Product>()
        waitingQueryProductIdSet.forEach {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()
            productList.add(product)
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        // The suspend query runs on the IO dispatcher; a null client yields a null result, which
        // is handled as a failure below.
        val productDetailsResult = withContext(Dispatchers.IO){
            billingClient?.queryProductDetails(params)
        }
        val billingResult = productDetailsResult?.billingResult
        val productDetailsList = productDetailsResult?.productDetailsList
        // A null result, a non-OK code and a null list all count as the same failure.
        if (billingResult == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
            billingListener.trackException(BillingErrorCode.ProductsFailed)
            val responseCode = billingResult?.responseCode
            val message = billingResult?.debugMessage
            Log.d(TAG, "onProductsUpdated: $responseCode message : $message")
        } else {
            val productDetailList = ArrayList<ProductDetail>()
            productDetailsList.forEach {
                val productId = it.productId
                productDetailsMap[productId] = it
                // For subscriptions the reported price is the cheapest pricing phase of the
                // cheapest offer. An offer with a free trial phase of 0 micros and a regular phase
                // of 9,990,000 micros reports 0.0 and the trial's formatted price. Without any
                // offer, the defaults "USD", "$0.00" and 0.0 remain.
                if (productType == BillingClient.ProductType.SUBS) {
                    val offerDetails = it.subscriptionOfferDetails ?: ArrayList()
                    var priceCurrencyCode = "USD"
                    var lowestOfferPrice = "$0.00"
                    var lowestOfferPriceAmount = 0.0
                    // The "*" tag matches every offer, so all of them are considered.
                    val eligibleOffers = retrieveEligibleOffers(offerDetails,"*")
                    val leastPricedOffer = leastPricedOffer(eligibleOffers)
                    var priceMicros = Long.MAX_VALUE
                    if (leastPricedOffer != null) {
                        val pricingPhaseList = leastPricedOffer.pricingPhases.pricingPhaseList
                        // Because the comparison is strict, the first phase wins when two phases
                        // have the same price.
                        pricingPhaseList?.forEach { pricingPhase ->
                            if (priceMicros > pricingPhase.priceAmountMicros) {
                                priceMicros = pricingPhase.priceAmountMicros
                                lowestOfferPrice = pricingPhase.formattedPrice
                                // Micros are converted to currency units with two decimals and
                                // HALF_DOWN rounding: 1,990,000 becomes 1.99, and the tie
                                // 1,235,000 (1.235) rounds down to 1.23.
                                lowestOfferPriceAmount = BigDecimal.valueOf(pricingPhase.priceAmountMicros).divide(
                                    BigDecimal.valueOf(1000000.0), 2, RoundingMode.HALF_DOWN).toDouble()
                                priceCurrencyCode = pricingPhase.priceCurrencyCode
                            }
                        }
                    }
                    val productDetail = ProductDetail(productId,BillingClient.ProductType.SUBS,it.name,it.description,it.title,
                        lowestOfferPriceAmount,lowestOfferPrice,priceCurrencyCode,it.subscriptionOfferDetails)
                    productDetailList.add(productDetail)
                } else if (productType == BillingClient.ProductType.INAPP){
                    val oneTimePurchaseOfferDetails = it.oneTimePurchaseOfferDetails
                    // A missing one-time offer gives a price of 0.0 and a null formatted price and
                    // currency.
                    val productPriceAmount = BigDecimal.valueOf(oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L).divide(
                        BigDecimal.valueOf(1000000.0), 2, RoundingMode.HALF_DOWN).toDouble()
                    val productDetail = ProductDetail(productId,BillingClient.ProductType.INAPP,it.name,it.description,it.title,
                        productPriceAmount,oneTimePurchaseOfferDetails?.formattedPrice,oneTimePurchaseOfferDetails?.priceCurrencyCode,null)
                    productDetailList.add(productDetail)
                }
            }
            billingListener.onProductDetailsUpdated(productDetailList)
        }
        // Runs on both the success and the failure paths, so queued IDs are not retried
        // automatically after a failed query.
        waitingQueryProductIdSet.clear()
    }

    /**
     * Keeps offers that carry the given tag; "*" keeps all of them.
     */
    private fun retrieveEligibleOffers (offerDetails: List<ProductDetails.SubscriptionOfferDetails>, purchaseTag: String): List<ProductDetails.SubscriptionOfferDetails> {
        val eligibleOffers = mutableListOf<ProductDetails.SubscriptionOfferDetails>()
        offerDetails.forEach { offerDetail ->
            offerDetail.apply {
                // The infix or is not short-circuiting, so offerTags is read even when the tag is
                // "*".
                if(offerTags.contains(purchaseTag) or (purchaseTag == "*")) {
                    eligibleOffers.add(offerDetail);
                }
            }
        }
        return eligibleOffers
    }


    /**
     * Returns the offer that holds the single cheapest pricing phase across all offers, or null
     * for an empty list.
     */
    private fun leastPricedOffer(offerDetails: List<ProductDetails.SubscriptionOfferDetails>): ProductDetails.SubscriptionOfferDetails? {
        var leastPricedOffer: ProductDetails.SubscriptionOfferDetails? = null;
        var leastPrice = Long.MAX_VALUE;
        if (offerDetails.isNotEmpty()) {
            for ( offerDetail in offerDetails) {
                offerDetail.pricingPhases.apply {
                    for (pricingPhase in pricingPhaseList) {
                        // The strict comparison keeps the earliest offer on ties; a phase priced
                        // at Long.MAX_VALUE would never be selected.
                        if (pricingPhase.priceAmountMicros < leastPrice) {
                            leastPrice = pricingPhase.priceAmountMicros;
                            leastPricedOffer = offerDetail;
                        }
                    }
                }
            }
        }
        return leastPricedOffer
    }

    /**
     * Returns silently when there is no client or it is not ready, so calling it early does
     * nothing. It runs again automatically after each successful setup.
     */
    suspend fun queryPurchases() {
        if (billingClient == null) {
            return
        }
        // Unlike getProductDetails, this does not start a connection.
        if (!billingClient!!.isReady) {
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()
        val result = withContext(Dispatchers.IO){
            billingClient?.queryPurchasesAsync(params)
        }
        val billingResult = result?.billingResult
        val purchaseList = result?.purchasesList
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchaseList.isNullOrEmpty()) {
                return
            }
            val waitingPurchaseDetailList = ArrayList<PurchaseDetail>()
            purchaseList.forEach {
                // Pending purchases are skipped, and tokens that are already waiting are not
                // reported again. Repeated calls therefore notify the listener only about new
                // purchases.
                if (it.purchaseState == Purchase.PurchaseState.PURCHASED &&
                    !waitingPurchaseDetailMap.containsKey(it.purchaseToken)) {
                    val waitingPurchaseDetail = PurchaseDetail(
                        it.purchaseToken, it.products, it.quantity, it.purchaseState,
                        it.purchaseTime, it.orderId, it.isAcknowledged
                    )
                    waitingPurchaseDetailList.add(waitingPurchaseDetail)
                    // Registering the token makes the purchase available to consumePurchaseList.
                    waitingPurchaseDetailMap[waitingPurchaseDetail.purchaseToken] = waitingPurchaseDetail
                }
            }
            // The listener is not called when every purchase was filtered out.
            if (waitingPurchaseDetailList.isNotEmpty()) {
                billingListener.onPurchasesUpdated(waitingPurchaseDetailList)
            }
        } else {
            billingListener.trackException(BillingErrorCode.PurchaseFailed)
        }
    }

    /**
     * Launches the purchase flow only when ProductDetails for the ID are already cached. Otherwise
     * it starts a details query and returns without launching, so the caller has to call again
     * after onProductDetailsUpdated.
     */
    fun buyProduct(activity: Activity, productId: String?,obfuscatedInfo: ObfuscatedInfo?) {
        if (productId == null) {
            return
        }
        // The isNotEmpty check is redundant with containsKey but harmless; the map lookup below
        // relies on containsKey for its non-null assertion.
        if (productDetailsMap.isNotEmpty() && productDetailsMap.containsKey(productId)) {
            val productDetail = productDetailsMap[productId]!!
            // Subscriptions must use an offer token; the cheapest offer is chosen the same way as
            // the price shown by queryProductDetails. If no offer exists, the builder is null and
            // no flow starts.
            val billingParamsBuilder = if (productType == BillingClient.ProductType.SUBS) {
                val offerDetails = productDetail.subscriptionOfferDetails
                val leastPricedOffer = offerDetails?.let {
                    leastPricedOffer(retrieveEligibleOffers(it,"*"))
                }
                leastPricedOffer?.let {
                    billingFlowParamsBuilder(
                        productDetail, it.offerToken
                    ).setIsOfferPersonalized(true)
                }
            } else if (productType == BillingClient.ProductType.INAPP) {
                billingFlowParamsBuilder(productDetail)
            } else {
                Log.d(TAG, "launchBillingFlow productType is not correct")
                null
            }
            if (obfuscatedInfo != null) {
                billingParamsBuilder?.setObfuscatedAccountId(obfuscatedInfo.accountId)
                obfuscatedInfo.orderId?.let {
                    billingParamsBuilder?.setObfuscatedProfileId(it)
                }
            }
            if (billingParamsBuilder != null) {
                // Set before the flow is launched because onPurchasesUpdated filters by this ID.
                buyingProductId = productId
                billingClient?.launchBillingFlow(activity, billingParamsBuilder.build())
                // The analytics event is sent once launchBillingFlow has been called, whatever
                // result the launch returns.
                val properties = EventProperties()
                    .set("accountId", obfuscatedInfo?.accountId)
                    .set("orderId", obfuscatedInfo?.orderId)
                    .set("productType", productType)
                    .set("productId", productId)
                Analytics.trackEvent(EventName.UserPurchasingSKUs.eventName, properties)
            } else {
                Log.d(TAG, "launchBillingFlow billingParams is null")
            }
        } else {
            // The details query only fills the cache and notifies the listener; it does not resume
            // this purchase.
            defaultScope.launch {
                queryProductDetails(arrayListOf(productId))
            }
        }
    }

    /**
     * Builds flow parameters for a product without an offer token, which is the form used for
     * in-app products.
     */
    private fun billingFlowParamsBuilder(
        productDetails: ProductDetails
    ): BillingFlowParams.Builder {
        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
                )
            )
    }

    /**
     * Subscription form, which attaches the token of the chosen offer.
     */
    private fun billingFlowParamsBuilder(
        productDetails: ProductDetails,
        selectedOfferToken: String
    ): BillingFlowParams.Builder {
        return BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(selectedOfferToken)
                        .build()
                )
            )
    }

    /**
     * The strings are looked up in waitingPurchaseDetailMap, which is keyed by purchase token, so
     * callers must pass tokens; unknown ones resolve to null and are skipped.
     */
    fun consumePurchaseList(purchaseIdList: ArrayList<String>?) {
        if (purchaseIdList.isNullOrEmpty()) return
        defaultScope.launch {
            // All purchases are handled in parallel on defaultScope, and the launched job waits
            // for every one of them.
            purchaseIdList.map { transactionId ->
                async{ consumePurchase(waitingPurchaseDetailMap[transactionId]) }
            }.awaitAll()
        }
    }

    /**
     * Subscriptions are acknowledged and in-app products are consumed, with the kind decided by
     * the cached ProductDetails of the first product. On an OK result the purchase is cached as
     * consumed, removed from the waiting map and passed to onConsumeUpdated; any other result
     * reports ConsumePurchaseFailed.
     */
    internal suspend fun consumePurchase(purchase: PurchaseDetail?) {
        if (purchase == null) {
            return
        }
        // Requires that details for the purchase's first product were already loaded into
        // productDetailsMap.
        val productDetail = productDetailsMap[purchase.products[0]]!!
        var billingResult: BillingResult? = null
        // For a subscription that is already acknowledged, the order is cached right away but
        // billingResult stays null. The method then returns early, so the entry stays in the
        // waiting map and the listener is not called. Non-purchased subscriptions also end with a
        // null result.
        if (productDetail.productType == BillingClient.ProductType.SUBS) {
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (purchase.isAcknowledged != true) {
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                    billingResult = withContext(Dispatchers.IO) {
                        billingClient!!.acknowledgePurchase(acknowledgePurchaseParams.build())
                    }
                } else {
                    //purchase is acknowledged
                    addConsumedPurchaseToCache(purchase)
                }
            }
        } else if (productDetail.productType == BillingClient.ProductType.INAPP) {
            // Consuming an in-app purchase lets the same product be bought again.
            val consumeParams =
                ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()

            val result = withContext(Dispatchers.IO) {
                billingClient!!.consumePurchase(consumeParams)
            }
            billingResult = result.billingResult
        } else {
            Log.d(TAG, "handlePurchase productType is not correct")
        }
        // Also reached for an unknown product type.
        if (billingResult == null) {
            Log.d(TAG, "handlePurchase billingResult is null")
            return
        }
        // Removing the token only on success lets a failed purchase be retried with the same
        // token.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            addConsumedPurchaseToCache(purchase)
            waitingPurchaseDetailMap.remove(purchase.purchaseToken)
            billingListener.onConsumeUpdated(purchase)
            Log.d(TAG, "handlePurchase $billingResult")
        }  else {
            Log.d(TAG, "handlePurchase_error: $billingResult")
            billingListener.trackException(BillingErrorCode.ConsumePurchaseFailed)
            val responseCode = billingResult.responseCode
            val message = billingResult.debugMessage
            Log.d(TAG, "onConsumeResponse: $responseCode message : $message")
        }
    }

    /**
     * Only purchases that include buyingProductId and have a non-blank, not-yet-waiting token are
     * reported. Cancellation, already-owned and other errors are mapped to separate error codes.
     * Every callback sends an analytics event with its response code.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            val waitingPurchaseDetailList = ArrayList<PurchaseDetail>()
            purchases.forEach{
                // The infix and evaluates both sides, but both are cheap checks on the purchase;
                // the final && short-circuits the map lookup.
                if ((buyingProductId in it.products) and it.purchaseToken.isNotBlank() && !waitingPurchaseDetailMap.containsKey(it.purchaseToken)) {
                    val waitingPurchaseDetail = PurchaseDetail(
                        it.purchaseToken, it.products, it.quantity, it.purchaseState,
                        it.purchaseTime, it.orderId, it.isAcknowledged
                    )
                    waitingPurchaseDetailList.add(waitingPurchaseDetail)
                    waitingPurchaseDetailMap[waitingPurchaseDetail.purchaseToken] = waitingPurchaseDetail
                }
            }
            if (waitingPurchaseDetailList.isNotEmpty()) {
                billingListener.onPurchasesUpdated(waitingPurchaseDetailList)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            billingListener.trackException(BillingErrorCode.UserCancel)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // "You have already acquired this content."
            billingListener.trackException(BillingErrorCode.WaitingConsume)
        } else {
            // Handle other error codes.
            billingListener.trackException(BillingErrorCode.PurchaseFailed)
            val responseCode = billingResult.responseCode
            val message = billingResult.debugMessage
            Log.d(TAG, "onPurchasesUpdated: $responseCode message : $message")
        }
        // Sent on every path, including cancellations and errors.
        val properties = EventProperties()
            .set("responseCode", billingResult.responseCode.toString())
        Analytics.trackEvent(EventName.UserCompletePayment.eventName, properties)
    }

    /**
     * Reports the latest purchase history record of a known product as a waiting purchase.
     */
    private suspend fun queryPurchasesHistory() {
        // Uses the shared productType, so history is read for the most recently requested type
        // only.
        val params = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(productType)
        val queryResponse = withContext(Dispatchers.IO){
            billingClient?.queryPurchaseHistory(params.build())
        }
        val billingResult = queryResponse?.billingResult
        val purchaseHistoryRecords = queryResponse?.purchaseHistoryRecordList
        if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
            purchaseHistoryRecords != null) {
            // Keeps records with a non-empty token whose products include at least one product
            // cached in productDetailsMap.
            val waitingPurchaseDetailList = purchaseHistoryRecords.filter {
                checkProductsIsValid(it.products) and (it.purchaseToken.isNotEmpty())
            }
            if (waitingPurchaseDetailList.isNotEmpty()) {
                // Picks the record with the latest purchaseTime; the strict comparison keeps the
                // earlier list position on ties.
                var recordPurchase = waitingPurchaseDetailList[0]
                waitingPurchaseDetailList.forEach {
                    if (it.purchaseTime > recordPurchase.purchaseTime) {
                        recordPurchase = it
                    }
                }
                // History records carry no state or acknowledgement, so the entry is built as
                // PURCHASED and unacknowledged, with the literal string "orderId" as its order ID.
                // Because that order ID is non-empty, consuming it adds a cache entry under that
                // string.
                val waitingPurchaseDetail = PurchaseDetail(
                    recordPurchase.purchaseToken, recordPurchase.products, recordPurchase.quantity, Purchase.PurchaseState.PURCHASED,
                    recordPurchase.purchaseTime, "orderId", false
                )
                waitingPurchaseDetailMap[waitingPurchaseDetail.purchaseToken] = waitingPurchaseDetail
                billingListener.onPurchasesUpdated(listOf(waitingPurchaseDetail))
            }
        }
    }

    /**
     * True when at least one of the IDs has cached ProductDetails; an empty list gives false.
     */
    private fun checkProductsIsValid(productIdList: List<String>): Boolean {
        return productIdList.any {
            productDetailsMap.containsKey(it)
        }
    }

    /**
     * Only reports the disconnect; reconnection happens on the next getProductDetails call, not
     * here.
     */
    override fun onBillingServiceDisconnected() {
        billingListener.trackException(BillingErrorCode.ConnectFailed)
    }

    /**
     * On success it resets the backoff, runs any queued product query and refreshes purchases; on
     * failure it schedules a retry. The connecting flag is cleared in both cases.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready. You can query purchases here.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
            // getProductDetails now finds the client ready and launches queryProductDetails, which
            // picks up the whole queued set.
            defaultScope.launch {
                if (waitingQueryProductIdSet.isNotEmpty()) {
                    getProductDetails(waitingQueryProductIdSet.toMutableList(),productType)
                }
                queryPurchases()
            }
        } else {
            // Only failed setups are retried with backoff; disconnects after a successful setup go
            // through onBillingServiceDisconnected.
            retryBillingConnection()
        }
        billingClientConnecting = false
    }

    /**
     * Posts a delayed startConnection and then doubles the delay, capped by min: the waits are
     * 1000, 2000, 4000 and so on up to 64000, then 120000 for each later attempt.
     */
    private fun retryBillingConnection() {
        if (reconnectMilliseconds > RECONNECT_TIMER_MAX_TIME_MILLISECONDS) {
            billingListener.trackException(BillingErrorCode.ConnectFailed)
            return
        }
        // The lambda names this@BillingCore explicitly because this inside the lambda would not
        // refer to the listener.
        handler.postDelayed(
            {
                billingClient?.startConnection(this@BillingCore)
            },
            reconnectMilliseconds,
        )
        // The new value is used by the next failure, not by the retry just posted.
        reconnectMilliseconds = min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    companion object {
        private const val TAG = "BillingCore"
    }

    /**
     * Records a consumed order once per orderId and rewrites the whole list as JSON under the
     * "consumedPurchases" key. Purchases without an order ID are not cached.
     */
    private fun addConsumedPurchaseToCache(purchase: PurchaseDetail) {
        if (purchase.orderId.isNullOrEmpty()) return
        // Loads the cache from preferences on first use; afterwards the in-memory list is the
        // source.
        cachedConsumedPurchaseList = getCachedConsumedPurchaseList()
        if (cachedConsumedPurchaseList!!.any{
                it.orderId == purchase.orderId
            }) return
        // The entry takes the current productType and only the first product ID, with an empty
        // string in the fourth field.
        cachedConsumedPurchaseList!!.add(CachedPurchase(purchase.orderId,true,productType,
            "",purchase.purchaseTime,System.currentTimeMillis(),purchase.products[0]))
        // apply() writes asynchronously, so the in-memory list is updated before the preference
        // file.
        val editor: SharedPreferences.Editor = SharedCacheUtil.instance().edit()
        editor.putString("consumedPurchases",Gson().toJson(cachedConsumedPurchaseList))
        editor.apply()
    }

    /**
     * Lazily parses the JSON list once per instance; a missing key, an empty string or "[]"
     * produce a new empty list.
     */
    private fun getCachedConsumedPurchaseList(): ArrayList<CachedPurchase>{
        if (cachedConsumedPurchaseList == null) {
            val json = SharedCacheUtil.instance().getString("consumedPurchases","") as String
            val typeToken = object : TypeToken<ArrayList<CachedPurchase>>() {}
            // The TypeToken keeps the generic element type, so Gson builds CachedPurchase objects
            // instead of maps.
            cachedConsumedPurchaseList = if (json.isNotEmpty() && "[]" != json) {
                Gson().fromJson(json, typeToken.type)
            } else {
                ArrayList()
            }
        }
        return cachedConsumedPurchaseList!!
    }

    /**
     * True only when a cached entry has the same orderId and is marked consumed.
     */
    private fun checkPurchaseIsConsumed(purchase: Purchase): Boolean {
        getCachedConsumedPurchaseList().forEach {
            if (it.isConsumed && it.orderId == purchase.orderId) {
                return true
            }
        }
        return false
    }
}
