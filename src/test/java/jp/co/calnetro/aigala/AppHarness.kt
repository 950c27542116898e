package jp.co.calnetro.aigala

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as Android would under Robolectric: Robolectric creates MainApp from the manifest;
 * this does Android's part that Robolectric lacks, the init providers that the manifest declares.
 */
object AppHarness {
    fun startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "jp.co.calnetro.aigala.firebaseinitprovider")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "jp.co.calnetro.aigala.FacebookInitProvider")
    }

    /**
     * Starts MainActivity with [intent] and waits until its WebView has loaded a page. The events
     * that the analytics shadows recorded before are dropped.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        ShadowFirebaseAnalytics.events.clear()
        ShadowAppCenterAnalytics.events.clear()
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitMain { loadedUrl(controller.get()) != null }
        return controller
    }

    /**
     * The web app's server at the entry point of src/test/res, answering every request.
     */
    fun webServer(): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        start(18080)
    }

    /**
     * The object that MainActivity registered for page scripts as window.WebView.
     */
    fun page(activity: MainActivity) = shadowOf(activity.webView).getJavascriptInterface("WebView") as WebAppInterface

    /**
     * A main-frame GET request for [url], as the WebView hands its clients.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun loadedUrl(activity: MainActivity): String? = shadowOf(activity.webView).lastLoadedUrl

    fun lastScript(activity: MainActivity): String? = shadowOf(activity.webView).lastEvaluatedJavascript

    /**
     * Runs the main looper until [condition] holds, for work that background threads post to it.
     */
    fun awaitMain(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
