/*
 * Exercises the page bridge returned by page(): each register call stores a value and the matching
 * request call reads it back. Some values are also checked at the storage layer beneath the
 * bridge. It also covers the internet check, whose answer comes back to the page as an evaluated
 * script, and Reachability.hasServerConnected against a server that replies with an error.
 */
package jp.co.calnetro.aigala

import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.lastScript
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.webServer
import jp.co.calnetro.aigala.util.Reachability
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppCenterAnalytics::class])
class PageStorageTest {
    @Test
    fun storageCallsKeepWhatThePageGives() {
        val page = page(launch().get())
        page.registerAuthKeys("keys")
        assertEquals("keys", page.requestAuthKeys())
        // The startup vault keeps earlier keys and replaces the given ones.
        page.registerAppStorageInBulk("""{"a":1,"b":2}""")
        page.registerAppStorageInBulk("""{"b":3,"c":4}""")
        val vault = JSONObject(page.requestAppStorageInBulk()!!)
        // The second bulk call keeps "a" at 1, replaces "b" with 3 and adds "c" at 4, so the
        // merged vault reads 1, 3, 4.
        assertEquals(listOf(1, 3, 4), listOf("a", "b", "c").map { vault.getInt(it) })
        page.registerAccessToken("access")
        // The access token is read back through LocalStorage under the ACCESS_TOKEN key rather
        // than through the bridge, which shows the bridge writes it to that storage.
        assertEquals("access", LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key))
        page.registerBackupData("backup")
        assertEquals("backup", page.requestBackupData())
        // No FCM token here: the Task fails without Google Play services, which App Center hears of.
        awaitMain { ShadowAppCenterAnalytics.named("FCMRetrieveToken").isNotEmpty() }
        // With the token lookup failed, the bridge answers with an empty string rather than null.
        assertEquals("", page.requestDeviceToken())
        // The original user agent is filled in asynchronously, so the test waits for it instead of
        // reading it at once.
        awaitMain { page.requestOriginalUserAgent().isNotEmpty() }
        page.registerAppSharedCache("key", "value")
        assertEquals("value", page.requestAppSharedCache("key"))
        assertEquals("1.4.0", page.requestNativeAppVersion())
        assertEquals(3, JSONArray(page.requestOsInfo()).length())
    }

    @Test
    fun internetCheckAnswersThePage() {
        val activity = launch().get()
        webServer().use {
            // Inside use the local server answers, so the page is told true. After use has closed
            // the server, the same URL at 130 yields false.
            page(activity).requestCheckInternet("http://localhost:18080/")
            // The check reports back by evaluating a call to window.onInternetCheckResult in the
            // page, and lastScript holds the most recent script evaluated.
            awaitMain { lastScript(activity) == "window.onInternetCheckResult(true);" }
        }
        page(activity).requestCheckInternet("http://localhost:18080/")
        awaitMain { lastScript(activity) == "window.onInternetCheckResult(false);" }
    }

    @Test
    fun reachabilityIsFalseForAnErrorAnswer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(500))
            server.start()
            assertFalse(Reachability.hasServerConnected(RuntimeEnvironment.getApplication(), server.url("/").toString()))
        }
    }
}
