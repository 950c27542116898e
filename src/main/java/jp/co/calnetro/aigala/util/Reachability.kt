package jp.co.calnetro.aigala.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Whether a server can be reached.
 */
object Reachability {
    private const val TAG = "Reachability"
    private const val TIMEOUT_MILLISECONDS = 5000

    /**
     * True when the device has a network and [url] answers over HTTP without an error status.
     * Blocks for at most the connect and read timeouts, so it must run off the main thread.
     */
    @Suppress("DEPRECATION")
    fun hasServerConnected(context: Context, url: String): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            return false
        }
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MILLISECONDS
            connection.readTimeout = TIMEOUT_MILLISECONDS
            try {
                connection.responseCode in 200..399
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, "$url is unreachable: ${e.message}")
            false
        }
    }
}
