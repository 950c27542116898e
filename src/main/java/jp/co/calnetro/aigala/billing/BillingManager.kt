/*
 * Bridges Google Play billing results into a WebView page. setWebView stores the view and builds a
 * BillingCore with an inner listener and a shared coroutine scope. Each listener callback turns
 * its data into JSON or a code, then runs a window.billingUtil script posted to the view. The
 * companion keeps one shared instance, created by the first getInstance call or replaced by
 * onCreate. Until setWebView runs there is no core, so syncPurchases does nothing. After
 * stopBilling the job stays cancelled, so later launches in the scope do not run.
 */
package jp.co.calnetro.aigala.billing

import android.content.Context
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebView

import com.google.gson.GsonBuilder
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties

import jp.co.calnetro.aigala.tracking.EventName

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * BillingManager for listening to the latest product information
 * obtained from the google play store and the latest information on user's consumption order
 */
class BillingManager(ctx: Context) {
    private var webView: WebView? = null
    private val context: Context = ctx
    /**
     * This single job backs applicationScope, which is passed to BillingCore. Cancelling the job
     * in stopBilling stops every coroutine started in that scope.
     */
    private val coroutineJob: CompletableJob = Job()
    var billingCore: BillingCore? = null
    private val applicationScope: CoroutineScope = CoroutineScope(coroutineJob)

    companion object {
        // A static field holding the Context given at creation; onCreate overwrites any earlier
        // instance.
        private var instance: BillingManager? = null
        const val Google: String = "Google"

        fun onCreate(ctx: Context): BillingManager? {
            instance = BillingManager(ctx)
            return instance
        }

        fun getInstance(context: Context): BillingManager? {
            if (instance == null) {
                onCreate(context)
            }
            return instance
        }
    }

    fun setWebView(webView: WebView) {
        this.webView = webView
        // Each call builds a new BillingCore and replaces the previous reference.
        this.setupBilling()
    }

    private fun setupBilling() {

        billingCore = BillingCore(
            context,
            BillingListenerImpl(),
            applicationScope
        )
    }

    fun stopBilling() {
        // The scope's work is cancelled first, then the Play client connection is closed.
        coroutineJob.cancel()
        billingCore?.billingClient?.endConnection()
    }

    fun syncPurchases() {
        // The scope has no dispatcher of its own, so this runs on Dispatchers.Default.
        applicationScope.launch {
            billingCore?.queryPurchases()
        }
    }

    fun executeScriptForBilling(scriptStr: String) {
        executeScriptForBilling(scriptStr, null)
    }

    private fun executeScriptForBilling(scriptStr: String, callback: ValueCallback<String>?) {
        try {
            // post moves the evaluation onto the view's UI thread, which evaluateJavascript needs;
            // with no view set the script is dropped.
            webView?.post {
                webView?.evaluateJavascript(
                    scriptStr,
                    callback
                )
            }
        } catch (e: RuntimeException) {
            Log.i(
                "BillingScriptCallback",
                e.message ?: "Failed to execute script"
            )
        }
    }

    inner class BillingListenerImpl : BillingListener {
        override fun onProductDetailsUpdated(productDetails: List<ProductDetail>?) {
            val gson = GsonBuilder().create()
            // Gson writes each ProductDetail field under its property name, such as productId,
            // price and subscriptionOfferDetails.
            val jsonArrays = gson.toJsonTree(productDetails).asJsonArray
            val formatParam = formatWrapLine(jsonArrays.toString())
            executeScriptForBilling(
                "window.billingUtil.storeProductDetail('" + formatParam + "')"
            )
        }

        override fun onPurchasesUpdated(purchases: List<PurchaseDetail>?) {
            // A null list sends nothing to the page.
            if (purchases == null) {
                return
            }

            val array = JSONArray()

            purchases.forEach {
                val rtn = JSONObject()
                rtn.put("token", it.purchaseToken)
                rtn.put("purchaseTime", it.purchaseTime)
                // products is wrapped as a JSON array, so productId holds a list of ids, for
                // example ["gem_100"].
                rtn.put("productId", JSONArray(it.products))
                rtn.put("quantity", it.quantity)
                rtn.put("orderId", it.orderId)
                // Every entry is tagged with the companion constant "Google".
                rtn.put("platform", Google)
                array.put(rtn)
            }
            val formatParam = formatWrapLine(array.toString())

            executeScriptForBilling(
                "window.billingUtil.consumePurchase('" + formatParam + "')"
            )
        }

        override fun onConsumeUpdated(purchase: PurchaseDetail?) {
            // The consumed purchase itself is not sent; the page only gets code 201 and its
            // message.
            val errorCode = BillingErrorCode.ConsumePurchaseSuccess
            // The && guard skips the call when billingUtil is not yet defined on the page.
            executeScriptForBilling(
                "window.billingUtil && window.billingUtil.trace(${errorCode.code}, \"${errorCode.message}\")"
            )
        }

        override fun trackException(errorCode: BillingErrorCode) {
            executeScriptForBilling(
                "window.billingUtil && window.billingUtil.trace(${errorCode.code}, \"${errorCode.message}\")"
            )
            // Each failure is also recorded in App Center analytics as a BillingError event
            // carrying the code and message as strings.
            val eventName = EventName.BillingError.eventName

            val properties = EventProperties()

            properties.set("errorCode", errorCode.code.toString())
            properties.set("message", errorCode.message)

            Analytics.trackEvent(
                eventName,
                properties
            )
        }

    }

    /**
     * The payload sits inside a single-quoted JS string, which would consume the JSON escapes
     * (\n, \", \\). Doubling every backslash keeps them, so a\nb is sent as a\\nb.
     */
    private fun formatWrapLine(str: String): String {
        return str.replace("\\", "\\\\")
    }

}
