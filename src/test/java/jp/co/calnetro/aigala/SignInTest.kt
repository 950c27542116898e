/*
 * Follows the sign-in round trip from the page's request to the script that reports the outcome
 * back to the page. A non-Google authorize URL opens WebAuthActivity in the app. The Google URL
 * goes to an outside browser. In both cases the redirect in the app's own scheme is caught and its
 * query is handed to window.resolveAuthResult in the main activity's page. Closing the sign-in
 * screen reports 'cancel' instead. It also checks how JwtUtil reads the sub claim and how a query
 * with a quote is escaped.
 */
package jp.co.calnetro.aigala

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import android.widget.Button
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.lastScript
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.request
import jp.co.calnetro.aigala.util.JwtUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The redirect uses the app's own scheme, and its query "?code=abc&state=xyz" is exactly what
     * the expected result script passes to the page.
     */
    private val redirect = "jp.co.calnetro.aigala://oauth2redirect/callback?code=abc&state=xyz"
    private val result = "window && window.resolveAuthResult(false, '?code=abc&state=xyz')"

    /**
     * Builds a three-part token in which only the middle part varies: the payload,
     * base64url-encoded without padding or line breaks, between a fixed first part and a fixed
     * last part.
     */
    private fun jwt(payload: String) = "e30." +
        Base64.encodeToString(payload.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + ".sig"

    @Test
    fun signInInTheAppHandsTheRedirectQueryToThePage() {
        val controller = launch()
        val main = controller.get()
        page(main).requestRedirectToAuth("https://login.example/authorize", true)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(WebAuthActivity::class.java.name, opened.component!!.className)
        // The main activity is paused and stopped before sign-in, so the result reaches it while
        // it is in the background.
        controller.pause().stop()

        val signIn = Robolectric.buildActivity(WebAuthActivity::class.java, opened).setup().get()
        val webView = signIn.findViewById<WebView>(R.id.auth_webview)!!
        assertEquals("https://login.example/authorize", shadowOf(webView).lastLoadedUrl)
        // Returning true means the client handles the redirect itself instead of loading it, and
        // doing so finishes the sign-in activity.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(redirect)))
        assertTrue(signIn.isFinishing)
        // The result script reaches the main activity while it is still stopped. After restart and
        // resume at 190 it must still be the last script, so resuming does not replace it.
        awaitMain { lastScript(main) == result }
        controller.restart().resume()
        assertEquals(result, lastScript(main))
    }

    @Test
    fun closingTheSignInScreenTellsThePageCancel() {
        val controller = launch()
        val main = controller.get()
        page(main).requestRedirectToAuth("https://login.example/authorize", true)
        controller.pause().stop()
        val signIn = Robolectric.buildActivity(WebAuthActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Clicking the close button finishes the sign-in screen, and the page is then told
        // 'cancel' with a null query once the main activity has resumed.
        signIn.findViewById<Button>(R.id.btn)!!.performClick()
        assertTrue(signIn.isFinishing)
        controller.restart().resume()
        awaitMain { lastScript(main) == "window && window.resolveAuthResult('cancel', null)" }
    }

    @Test
    fun signInThroughACustomTabEndsInTheSameResult() {
        val main = launch().get()
        page(main).requestRedirectToAuth("https://accounts.google.com/o/oauth2/auth", true)
        // No browser with Custom Tabs is installed here: OAuthManager hands the page to the fallback.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://accounts.google.com/o/oauth2/auth", browser.dataString)

        // The browser returns by a VIEW intent for the redirect URI. The manifest must resolve
        // that intent to WebAuthActivity, which finishes during create after passing the result
        // on.
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
        assertEquals(WebAuthActivity::class.java.name, main.packageManager.resolveActivity(back, 0)!!.activityInfo.name)
        assertTrue(Robolectric.buildActivity(WebAuthActivity::class.java, back).create().get().isFinishing)
        awaitMain { lastScript(main) == result }
    }

    @Test
    fun requestDeepLinkStoresTheAccountIdOfAJwtOnly() {
        val page = page(launch().get())
        // The answer must parse as JSON even for a string that is not a JWT, and no account id is
        // stored for it.
        JSONObject(page.requestDeepLink("not-a-jwt"))
        assertNull(LocalStorage.readFiles(LocalStorageKeys.CALNETRO_ID.key))
        JSONObject(page.requestDeepLink(jwt("""{"sub":"account-1"}""")))
        assertEquals("account-1", LocalStorage.readFiles(LocalStorageKeys.CALNETRO_ID.key))
    }

    @Test
    fun getAccountIdReadsTheSubClaim() {
        assertEquals("account-1", JwtUtil.getAccountId(jwt("""{"sub":"account-1","exp":1}""")))
        assertNull(JwtUtil.getAccountId(jwt("""{"exp":1}""")))
        // A payload that is not valid base64 gives null rather than an exception.
        assertNull(JwtUtil.getAccountId("e30.!!!.sig"))
    }

    @Test
    fun aQueryWithAQuoteReachesThePageEscaped() {
        val main = launch().get()
        // In Kotlin this query is ?name=O'Neil\ with one backslash. In the JavaScript string
        // literal the quote must become \' and the backslash \\, so the query cannot end the
        // literal early.
        main.handleAuthCallback("?name=O'Neil\\", null)
        awaitMain { lastScript(main) == "window && window.resolveAuthResult(false, '?name=O\\'Neil\\\\')" }
    }
}
