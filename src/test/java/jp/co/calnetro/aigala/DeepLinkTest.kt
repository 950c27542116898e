/*
 * Tests how MainActivity turns its launch input into the URL that its WebView loads. That input
 * may be an intent, a shortcut, a Firebase dynamic link, a deferred deep link or an install
 * referrer. The test also checks what the app stores and what it logs. The entry page is
 * AppHarness.webServer on localhost:18080, and loadedUrl reads the URL that the activity loaded. A
 * link's utm_source is saved in LocalStorage as the channel, and channel() reads it back. The page
 * gets the channel, deep link, notification grant and install referrer through requestDeepLink.
 * ShadowFirebaseAnalytics collects the logged events.
 */
package jp.co.calnetro.aigala

import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.loadedUrl
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.webServer
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class])
class DeepLinkTest {
    /**
     * Every loaded URL starts with this root of the local web server.
     */
    private val entry = "http://localhost:18080/"

    /**
     * A dynamic link with only its deep link set; every other field is null or zero.
     */
    private fun dynamicLink(link: String) = DynamicLinkData(null, link, 0, 0L, null, null)

    private fun channel() = LocalStorage.readFiles(LocalStorageKeys.USER_CONNECT_CHANEL.key)

    @Test
    fun launchRoutingOpensShortcutsAndDeepLinksAndSavesTheChannel() {
        webServer().use {
            // The shortcut extra becomes the hash route "#/room/list", with app_theme=light
            // appended.
            val shortcut = launch(Intent("launch_from_shortcut").putExtra("shortcut", "room/list")).get()
            assertEquals("$entry#/room/list?app_theme=light", loadedUrl(shortcut))
            // For the app's own scheme, host and path become the route after "#" with no leading
            // slash. The query is kept with app_theme added, and its utm_source is saved.
            val ownScheme = launch(Intent(Intent.ACTION_VIEW, Uri.parse("aigala://room/5?utm_source=news"))).get()
            assertEquals("$entry#room/5?utm_source=news&app_theme=light", loadedUrl(ownScheme))
            assertEquals("news", channel())
            // An https link opens the root route "#/", but its utm_source is still saved as the
            // channel.
            val https = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.webapp.example/x?utm_source=web"))).get()
            assertEquals("$entry#/?app_theme=light", loadedUrl(https))
            assertEquals("web", channel())
        }
    }

    @Test
    fun dynamicLinkToAnAppPageIsOpened() {
        webServer().use {
            val intent = Intent(Intent.ACTION_MAIN)
            // Puts the link into the intent extra that the Dynamic Links library reads, so the
            // launch finds a pending link without any network access.
            SafeParcelableSerializer.serializeToIntentExtra(
                dynamicLink("${entry}#/room/7"), intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA"
            )
            val activity = launch(intent).get()
            // The link opens asynchronously, hence awaitMain; the logged deepLink has no
            // app_theme.
            awaitMain { loadedUrl(activity) == "$entry#/room/7?app_theme=light" }
            assertEquals("$entry#/room/7", ShadowFirebaseAnalytics.named("app_deep_link").single().getString("deepLink"))
        }
    }

    @Test
    fun canOpenLinkOnlyForTheEntryPointsHostAndUtmListsTheUtmParameters() {
        fun deepLink(link: String) = AppDeepLink(PendingDynamicLinkData(dynamicLink(link)))
        // canOpenLink accepts only links on the entry's host. utm keeps only the utm_ parameters,
        // in their order and joined by &, and is empty when there are none.
        assertTrue(deepLink("$entry#/room/7").canOpenLink())
        assertFalse(deepLink("https://other.example/#/room/7").canOpenLink())
        assertEquals("utm_source=a&utm_medium=b", deepLink("$entry?utm_source=a&x=1&utm_medium=b").utm)
        assertEquals("", deepLink(entry).utm)
    }

    @Test
    fun deferredDeepLinkIsReportedWhileStartedAlsoAfterARestart() {
        val controller = launch()
        fun writeDeferredLink(channel: String) {
            // The deferred link is stored URL-encoded under "deeplink" in the shared preferences
            // from getDdlPrefs.
            SharedCacheUtil.getDdlPrefs()!!.edit().putString("deeplink", Uri.encode("aigala://room/1?utm_source=$channel")).commit()
        }
        // Writing the preference alone updates the channel while the activity is started. The
        // write made while it is stopped is ignored, and it is not picked up on restart either;
        // only the later write counts.
        writeDeferredLink("first")
        assertEquals("first", channel())
        controller.stop()
        writeDeferredLink("stopped")
        assertEquals("first", channel())
        controller.restart()
        writeDeferredLink("restarted")
        assertEquals("restarted", channel())
        // Exactly two events are logged, one for each write the activity handled.
        val logged = ShadowFirebaseAnalytics.named("app_ddl_link").map { it.getString("deepLink") }
        assertEquals(listOf("first", "restarted").map { "aigala://room/1?utm_source=$it" }, logged)
    }

    @Test
    fun requestDeepLinkHandsChannelAndDeepLinkOverOnce() {
        val page = page(launch(Intent(Intent.ACTION_VIEW, Uri.parse("aigala://room/5?utm_source=news"))).get())
        // The first call returns the launch's channel and link; the second returns a null channel
        // and an empty link, so they are handed over only once. POST_NOTIFICATIONS was never
        // granted here, so isGrantedNotification is false.
        val first = JSONObject(page.requestDeepLink(""))
        assertEquals("news", first.getString("channel"))
        assertEquals("aigala://room/5?utm_source=news", first.getString("deepLink"))
        assertFalse(first.getBoolean("isGrantedNotification"))
        val second = JSONObject(page.requestDeepLink(""))
        assertTrue(second.isNull("channel"))
        assertEquals("", second.getString("deepLink"))
    }

    @Test
    fun installReferrerIsStoredAsJsonAndAnsweredByRequestDeepLink() {
        val activity = launch().get()
        // The Play Store is missing here: the library answers FEATURE_NOT_SUPPORTED and nothing is stored.
        assertEquals("", JSONObject(page(activity).requestDeepLink("")).getString("installReferer"))
        // The referrer is stored as a JSON string inside the answer, hence the two parses. Its
        // click timestamp is the second number, 20.
        InstallRefererHelper(activity).processReferrer("utm_source=store", 10, 20, "1.4.0")
        val referrer = JSONObject(JSONObject(page(activity).requestDeepLink("")).getString("installReferer"))
        assertEquals("utm_source=store", referrer.getString("referrerUrl"))
        assertEquals(20, referrer.getLong("referrerClickTimestamp"))
    }
}
