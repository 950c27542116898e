package jp.co.calnetro.aigala

import android.net.Uri
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData

/**
 * A Firebase dynamic link that opened the app.
 */
class AppDeepLink(pendingDynamicLinkData: PendingDynamicLinkData) {
    private val link: Uri? = pendingDynamicLinkData.link

    /**
     * The link to load in the WebView.
     */
    val openLink: String? = link?.toString()

    /**
     * The link's utm_ parameters as a query string, e.g. "utm_source=a&utm_medium=b"; empty when
     * it has none.
     */
    val utm: String = link?.let { uri ->
        uri.queryParameterNames.filter { it.startsWith("utm_") }
            .joinToString("&") { "$it=${uri.getQueryParameter(it)}" }
    } ?: ""

    /**
     * True only for a link to the app's own pages, those with the entry point's scheme and host, so
     * that no other site opens in the WebView.
     */
    fun canOpenLink(): Boolean {
        val entryPoint = Uri.parse(AppContext.instance.applicationContext?.getString(R.string.entry_point))
        return link != null && link.scheme == entryPoint.scheme && link.host == entryPoint.host
    }

    companion object {
        /**
         * Keeps the link and its channel (its utm_source) for requestDeepLink, which hands both to
         * the page once, and logs the channel.
         */
        fun saveChannelFromDeepLink(uri: Uri, firebaseAnalytics: FirebaseAnalytics) {
            LocalStorage.saveFile(LocalStorageKeys.APP_DEEP_LINK.key, uri.toString())
            val channel = uri.getQueryParameter("utm_source") ?: return
            LocalStorage.saveFile(LocalStorageKeys.USER_CONNECT_CHANEL.key, channel)
            firebaseAnalytics.logEvent("user_connect_channel", Bundle().apply { putString("channel", channel) })
        }
    }
}
