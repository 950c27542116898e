package jp.co.calnetro.aigala

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loadsTheOfflinePageWhenTheServerIsUnreachable() {
        val activity = AppHarness.launch().get()
        assertEquals("file:///android_asset/offline.html?env=prod", AppHarness.loadedUrl(activity))
    }

    @Test
    fun loadsTheEntryPointWithTheThemeWhenTheServerAnswers() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("<html></html>"))
            server.start(18080)
            val activity = AppHarness.launch().get()
            assertEquals("http://localhost:18080/#/?app_theme=light", AppHarness.loadedUrl(activity))
        }
    }
}
