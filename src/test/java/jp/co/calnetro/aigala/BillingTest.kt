/*
 * Tests the bridge between the Play Billing library, BillingCore's purchase callbacks and the
 * JavaScript that MainActivity evaluates for the page. Each test creates BillingManager on the
 * application before launching MainActivity, and calls into billing through AppHarness.page as the
 * page would. Output is read with lastScript. mark() first makes "mark" the last script, so a
 * later check that finds "mark" again shows that nothing was sent. Retry timing is checked by
 * idling the paused main looper for exact durations. ShadowAppCenterAnalytics collects the
 * analytics events.
 */
package jp.co.calnetro.aigala

import android.os.Looper
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.time.Duration
import jp.co.calnetro.aigala.AppHarness.lastScript
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.billing.BillingCore
import jp.co.calnetro.aigala.billing.BillingManager
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Billing on the real Play Billing library. With no Play Store here its setup answers
 * BILLING_UNAVAILABLE; the purchase results are the calls that the library makes on BillingCore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppCenterAnalytics::class])
class BillingTest {
    /**
     * The paused main looper; idleFor moves its clock forward and runs only the tasks that fall
     * due.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    /**
     * The error script the page should receive. Because of its window.billingUtil guard, it does
     * nothing on a page that lacks that object.
     */
    private fun trace(code: Int, message: String) = "window.billingUtil && window.billingUtil.trace($code, \"$message\")"

    /** Marks the page's last script, so that what native code sends afterwards shows. */
    private fun mark() = activity.webView.evaluateJavascript("mark", null)

    /** What JS reads from the single-quoted string literal [literal]. */
    private fun jsString(literal: String) = Regex("""\\(.)""").replace(literal) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * The order id is put into the JSON unescaped, so a caller can embed JSON escapes in it; the
     * purchase is in state 0 and not acknowledged.
     */
    private fun purchase(product: String, token: String, orderId: String) = Purchase(
        """{"orderId":"$orderId","packageName":"jp.co.calnetro.aigala","productId":"$product","purchaseTime":5,""" +
            """"purchaseState":0,"purchaseToken":"$token","quantity":1,"acknowledged":false}""", "signature"
    )

    @Before
    fun startApp() {
        // Runs before launch, so the manager and its billing core already exist when MainActivity
        // starts and when getInstance is called.
        BillingManager.onCreate(RuntimeEnvironment.getApplication())
        controller = launch()
        activity = controller.get()
    }

    @Test
    fun initQueuesTheIdsAndRetriesTheFailedSetupWithADoublingDelay() {
        mark()
        // An empty id list and a product type other than "inapp" both start nothing: after two
        // seconds the page has still received no script.
        page(activity).requestInitBilling("[]", "inapp")
        page(activity).requestInitBilling("""["p1"]""", "other")
        mainLooper.idleFor(Duration.ofSeconds(2))
        assertEquals("mark", lastScript(activity))

        // Valid ids with "inapp" start setup, which fails here with BILLING_UNAVAILABLE.
        page(activity).requestInitBilling("""["p1","p2"]""", "inapp")
        mainLooper.idle()
        // Each retry fires exactly delay seconds after the previous one: a millisecond short of it
        // nothing is sent, and the last millisecond brings the trace. The delay doubles from 1 s
        // to 64 s, then stays at 120 s, because the next doubling, 128, is above 120.
        for (delay in listOf(1L, 2, 4, 8, 16, 32, 64, 120, 120)) {
            mark()
            mainLooper.idleFor(Duration.ofMillis(delay * 1000 - 1))
            assertEquals("mark", lastScript(activity))
            mainLooper.idleFor(Duration.ofMillis(1))
            assertEquals(trace(503, "client connecting failed"), lastScript(activity))
        }
        assertTrue(ShadowAppCenterAnalytics.named("BillingError").isNotEmpty())
        // Purchases are synced on resume; nothing happens while the client isn't ready.
        mark()
        // Resuming would sync purchases, but the client never connected, so the page still
        // receives nothing.
        controller.pause().resume()
        mainLooper.idle()
        assertEquals("mark", lastScript(activity))
    }

    @Test
    fun purchaseUpdatesGoToThePageOncePerTokenAndErrorsAsTraces() {
        // Both !! fail the test if billing setup left the manager or its core null.
        val core = BillingManager.getInstance(activity)!!.billingCore!!
        // What BillingCore.buyProduct records when it launches the billing flow for p1.
        BillingCore::class.java.getDeclaredField("buyingProductId").apply { isAccessible = true }.set(core, "p1")

        // In Kotlin this order id is GPA.1, a line break, A, a backslash and a quote; in the JSON,
        // the backslash and quote become an escaped quote.
        val bought = purchase("p1", "token-1", "GPA.1\nA\\\"")
        // Of the two purchases, only p1's reaches the page.
        core.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(bought, purchase("p2", "token-2", "GPA.2")))
        mainLooper.idle()
        val script = lastScript(activity)!!
        assertTrue(script.startsWith("window.billingUtil.consumePurchase('"))
        // formatWrapLine keeps the JSON escapes of the line break and the quote inside the JS string.
        assertTrue(script.contains("GPA.1\\\\nA"))
        // Takes the text between (' and '), undoes the JS escapes and parses the result as a JSON
        // array.
        val sent = JSONArray(jsString(script.substringAfter("('").substringBeforeLast("')")))
        assertEquals(1, sent.length())
        assertEquals("token-1", sent.getJSONObject(0).getString("token"))
        assertEquals("GPA.1\nA\"", sent.getJSONObject(0).getString("orderId"))
        assertEquals("p1", sent.getJSONObject(0).getJSONArray("productId").getString(0))
        assertEquals("Google", sent.getJSONObject(0).getString("platform"))

        mark()
        // The same purchase token again sends nothing, so each token reaches the page once.
        core.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(bought))
        mainLooper.idle()
        assertEquals("mark", lastScript(activity))

        for ((code, trace) in listOf(
            BillingResponseCode.USER_CANCELED to trace(506, "user cancel payment"),
            BillingResponseCode.ITEM_ALREADY_OWNED to trace(508, "You already have it"),
            BillingResponseCode.ERROR to trace(505, "client failed to get purchase"),
        )) {
            // A failure with no purchase list sends only the trace paired with its response code.
            core.onPurchasesUpdated(result(code), null)
            mainLooper.idle()
            assertEquals(trace, lastScript(activity))
        }
        // Five events match the five onPurchasesUpdated calls: two OK and three failures.
        assertEquals(5, ShadowAppCenterAnalytics.named("UserCompletePayment").size)
    }
}
