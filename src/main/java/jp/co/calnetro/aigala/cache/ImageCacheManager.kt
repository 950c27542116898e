package jp.co.calnetro.aigala.cache

import android.content.Context
import android.util.Log
import android.webkit.WebResourceResponse
import com.microsoft.appcenter.crashes.Crashes
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest

/**
 * Keeps the images that the page shows in the app's image cache folder, one file per URL.
 */
class ImageCacheManager(private val context: Context) {

    private val cacheDir: File
        get() = File(context.cacheDir, CACHE_DIR_NAME).apply { mkdirs() }

    /**
     * The image at [url] from the cache, downloaded into it on a miss; null when it can't be had,
     * so that the WebView loads the URL itself. Blocks on the download: call it off the main thread.
     */
    fun imageResolve(url: String): WebResourceResponse? {
        val file = File(cacheDir, cacheKey(url))
        if (!file.exists() && !download(url, file)) {
            return null
        }
        val mimeType = URLConnection.guessContentTypeFromName(url.substringBefore('?')) ?: "image/*"
        return WebResourceResponse(mimeType, null, FileInputStream(file))
    }

    /**
     * Empties the image cache folder.
     */
    fun clearCacheDir() {
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun cacheKey(url: String): String {
        return MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Writes to a temporary file first, so that a failed download leaves no file behind.
     */
    private fun download(url: String, file: File): Boolean {
        val partFile = File(file.path + ".part")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLISECONDS
            connection.readTimeout = TIMEOUT_MILLISECONDS
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d(TAG, "$url answered ${connection.responseCode}")
                    return false
                }
                connection.inputStream.use { input -> partFile.outputStream().use { input.copyTo(it) } }
                partFile.renameTo(file)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            Crashes.trackError(e)
            false
        } finally {
            partFile.delete()
        }
    }

    companion object {
        private const val TAG = "ImageCacheManager"
        private const val CACHE_DIR_NAME = "image_cache"
        private const val TIMEOUT_MILLISECONDS = 10000
    }
}
