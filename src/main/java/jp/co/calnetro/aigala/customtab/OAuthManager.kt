package jp.co.calnetro.aigala.customtab

import android.app.Activity
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Opens a sign-in page in a Custom Tab.
 */
class OAuthManager {
    /**
     * Opens the page when no browser that supports Custom Tabs is installed.
     */
    interface CustomTabFallback {
        fun openUri(activity: Activity, uri: String?)
    }

    /**
     * Opens [url] in a Custom Tab of a browser that supports them, else hands it to [fallback].
     */
    fun authorize(activity: Activity, url: String, fallback: CustomTabFallback) {
        val browserPackage = CustomTabsClient.getPackageName(activity, null)
        if (browserPackage == null) {
            Log.d(TAG, "No browser supports Custom Tabs")
            fallback.openUri(activity, url)
            return
        }
        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.intent.setPackage(browserPackage)
        customTabsIntent.launchUrl(activity, Uri.parse(url))
    }

    companion object {
        private const val TAG = "OAuthManager"
    }
}
