package jp.co.calnetro.aigala

import android.content.Intent
import android.os.Looper
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.provider.FirebaseInitProvider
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
     * Starts MainActivity with [intent] and waits until its WebView has loaded a page.
     */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        startProviders()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        awaitMain { loadedUrl(controller.get()) != null }
        return controller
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
