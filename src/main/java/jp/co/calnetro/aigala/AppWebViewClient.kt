/*
 * Drives the app's WebView. For the app's own pages it shows a loading overlay and reports how
 * long the load took. It answers image requests from ImageCacheManager, serves some font, script,
 * style and logo files from bundled assets, and hands a fixed set of external links to other apps.
 * onPageStarted sets startTime and onPageFinished reads and clears it, so a timed load needs both
 * calls in that order. Both shouldOverrideUrlLoading variants go through handleLoading, so link
 * handling is decided in one place.
 */
package jp.co.calnetro.aigala

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.microsoft.appcenter.analytics.Analytics

import java.io.IOException
import java.io.InputStream

import jp.co.calnetro.aigala.cache.ImageCacheManager
import jp.co.calnetro.aigala.tracking.EventName
import jp.co.calnetro.aigala.tracking.TrackingPropertyGenerator

class AppWebViewClient(
    private val activity: MainActivity,
    private val imageCacheManager: ImageCacheManager
) :
    WebViewClient() {
    /**
     * Epoch milliseconds when the current app page started loading. 0 means no timing is running,
     * and onPageFinished then skips hiding the overlay and sending the analytics event.
     */
    private var startTime: Long = 0

    // Pages of the app itself; the loading logo is shown while they load
    private var shouldShowLogoUrlList = listOf(
        "https://app.webapp.example",
        "https://app-int.webapp.example",
        "http://localhost",
        "file:///android_asset"
    )
    private var resolvedPrefix = "aigalaimage://"

    private fun checkIsValidUrl(url: String): Boolean {
        return shouldShowLogoUrlList.any { url.startsWith(it) }
    }

    private fun checkShouldResolved(url: String): Boolean {
        // Either marker sends the request to the image cache. This includes a plain https URL that
        // only carries a fromCache= query parameter.
        return url.contains("fromCache=") || url.startsWith(resolvedPrefix)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (!url.isNullOrEmpty() && checkIsValidUrl(url)) {
            activity.loadingOverlay.visibility = View.VISIBLE
            startTime = System.currentTimeMillis()
        } else {
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // The startTime > 0 check stops a second finish callback for the same load from logging a
        // duration, because the first callback resets it to 0.
        if (!url.isNullOrEmpty() && checkIsValidUrl(url) && startTime > 0) {
            activity.loadingOverlay.visibility = View.GONE
            // The duration is now minus startTime: a page started at 10,000 ms and finished at
            // 11,250 ms reports 1,250.
            Analytics.trackEvent(
                EventName.AppWebviewLoadDuration.eventName,
                TrackingPropertyGenerator.generateLaunchProperty(System.currentTimeMillis() - startTime)
            )
            // Reset launch start time
            startTime = 0
        } else {
            super.onPageFinished(view, url)
        }
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        val url = request?.url.toString()
        if (url.isNotEmpty() && checkShouldResolved(url)) {
            val iconUrl = url.replace(resolvedPrefix, "https://")
            val imageResponse = imageCacheManager.imageResolve(iconUrl)
            return imageResponse ?: super.shouldInterceptRequest(view, request)
        }
        if (url.isNotEmpty() && checkIsValidUrl(url)) {
            // Serve known resources from the bundled assets
            val context = AppContext.instance!!.applicationContext
            val requestPath = request?.url?.lastPathSegment
            if (context != null && !requestPath.isNullOrEmpty()) {
                // Maps the last path segment to an asset path and MIME type; app.bundle.js, for
                // example, gives scripts/app.bundle.js with application/javascript. Unmatched
                // names get an empty path and are not served from assets.
                val (resourcePath, type) = when {
                    // Attach fonts and scripts for fallback
                    requestPath.endsWith(".woff2") -> {
                        Pair("fonts/$requestPath", "font/woff2")
                    }

                    requestPath.endsWith(".bundle.js") -> {
                        Pair("scripts/$requestPath", "application/javascript")
                    }

                    requestPath == "normalize.css" || requestPath == "roboto.css" -> {
                        Pair(requestPath, "text/css")
                    }

                    requestPath == "logo.png" -> {
                        Pair(requestPath, "image/png")
                    }

                    else -> {
                        Pair("", "")
                    }
                }
                if (resourcePath.isNotEmpty()) {
                    try {
                        // If the asset is absent, open throws IOException. It is swallowed here,
                        // so the request falls through to default loading below.
                        val inputStream: InputStream =
                            context.assets.open(resourcePath)
                        return WebResourceResponse(type, "UTF-8", inputStream)

                    } catch (ignored: IOException) {

                    }
                }
            }
            return super.shouldInterceptRequest(view, request)
        }
        return super.shouldInterceptRequest(view, request)
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String
    ): Boolean {
        return handleLoading(view, url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean {
        val url = request.url.toString()
        return handleLoading(view, url)
    }

    private fun openExternalApplication(url: String): Boolean {
        val openExternalUrlList = listOf(
            "mailto:",
            "https://www.chat-site.example/",
            "https://www.ai-site.example/",
            "https://www.microsoft.com/",
            "https://privacy.microsoft.com/",
            "https://www.bing.com/"
        )
        // This is a prefix match on the scheme or site root, so every mailto: link and every page
        // under these sites leaves the WebView.
        return openExternalUrlList.any { url.startsWith(it) }
    }

    private fun handleLoading(
        webView: WebView,
        url: String
    ): Boolean {
        // External apps.
        if (openExternalApplication(url)) {
            val externalAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            try {
                activity.startActivity(externalAppIntent)
            } catch (e: ActivityNotFoundException) {
                MaterialAlertDialogBuilder(activity, R.style.Theme_MyApplication_AlertDialog)
                    .setMessage(activity.getString(R.string.open_external_warning_message))
                    .setPositiveButton("OK", null)
                    .create()
                    .show()
            }
            // Returning true stops the WebView from loading the URL, even when no app could open
            // it. The false below lets the WebView navigate normally.
            return true
        }
        return false
    }
}
