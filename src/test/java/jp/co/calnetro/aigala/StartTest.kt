/*
 * Checks which URL the main activity loads at start: the offline asset when no server answers, and
 * the entry point with the app_theme query when the local server does. A theme registered by the
 * page finishes the activity and starts a new one that loads the stored theme. Leaving the app
 * logs the current URL to ShadowFirebaseAnalytics. A stored theme id that matches no ThemeColor
 * reads as SYSTEM.
 */
package jp.co.calnetro.aigala

import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.loadedUrl
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.webServer
import jp.co.calnetro.aigala.cache.SharedCacheKeys
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class])
class StartTest {
    @Test
    fun loadsTheOfflinePageWhenTheServerIsUnreachable() {
        // No webServer is running here, so the start falls back to the bundled offline page with
        // env=prod.
        assertEquals("file:///android_asset/offline.html?env=prod", loadedUrl(launch().get()))
    }

    @Test
    fun loadsTheEntryPointWithTheThemeWhenTheServerAnswers() {
        webServer().use {
            assertEquals("http://localhost:18080/#/?app_theme=light", loadedUrl(launch().get()))
        }
    }

    @Test
    fun registerSystemThemeStoresItAndRestartsTheActivityWithIt() {
        webServer().use {
            val activity = launch().get()
            // Registering a theme stores it, finishes this activity and starts a fresh
            // MainActivity. Relaunching with that intent loads app_theme=dark, the lower-case form
            // of "DARK".
            page(activity).registerSystemTheme("DARK")
            val restart = shadowOf(activity).nextStartedActivity
            assertEquals(MainActivity::class.java.name, restart.component!!.className)
            assertTrue(activity.isFinishing)
            assertEquals("DARK", page(activity).requestSystemTheme())
            assertEquals("http://localhost:18080/#/?app_theme=dark", loadedUrl(launch(restart).get()))
        }
    }

    @Test
    fun leavingTheAppLogsThePage() {
        // Pausing and stopping counts as leaving, and with no server running the logged url is the
        // offline page.
        launch().pause().stop()
        val left = ShadowFirebaseAnalytics.named("leave_app_page").single()
        assertEquals("file:///android_asset/offline.html?env=prod", left.getString("url"))
    }

    @Test
    fun aStoredThemeOutsideTheEnumFallsBackToSystem() {
        // An int id that the test expects to match no ThemeColor is stored, and reading it must
        // fall back to SYSTEM instead of failing.
        SharedCacheUtil.instance().edit().putInt(SharedCacheKeys.APP_THEME_COLOR_ID.key, 7).commit()
        assertEquals(ThemeColor.SYSTEM, ThemeManager.getThemeColor())
    }
}
