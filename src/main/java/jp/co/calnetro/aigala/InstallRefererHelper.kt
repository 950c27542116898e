/*
 * Fetches the Play install referrer once per install and keeps it on disk. processReferrer() does
 * nothing when the shared-preferences flag is already true. Otherwise it connects to the referrer
 * service and, on an OK response, writes the referrer details as a JSON string through
 * LocalStorage and then sets the flag. The flag is set only after that write, so any failure or
 * non-OK response leaves it false and the whole lookup runs again on the next call.
 */
package jp.co.calnetro.aigala

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.microsoft.appcenter.crashes.Crashes

import jp.co.calnetro.aigala.cache.SharedCacheKeys
import jp.co.calnetro.aigala.cache.SharedCacheUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class InstallRefererHelper(private val context: Context) {
    private lateinit var referrerClient: InstallReferrerClient
    /**
     * Assigned at the start of the suspend processReferrer. saveReferrerProcessedState throws if
     * it runs before that assignment.
     */
    private lateinit var sharedPrefs: SharedPreferences;

    suspend fun processReferrer() {

        sharedPrefs = SharedCacheUtil.instance()
        if (!sharedPrefs.getBoolean(SharedCacheKeys.INSTALL_REFERRER_ID.key, false)) {
            withContext(Dispatchers.Default) {
                referrerClient = InstallReferrerClient.newBuilder(context).build()
                // startConnection returns at once and the listener fires later, so this suspend
                // function can finish before the referrer is stored.
                referrerClient.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                try {
                                    // Connection established
                                    val response: ReferrerDetails = referrerClient.installReferrer
                                    // Missing values become an empty referrer and the version
                                    // string "unknown", so the stored JSON holds no nulls.
                                    val referrerUrl: String = response.installReferrer ?: ""
                                    val installTimestamp: Long = response.installBeginTimestampSeconds
                                    val referrerClickTimestamp: Long = response.referrerClickTimestampSeconds
                                    val installVersion: String = response.installVersion ?: "unknown"
                                    processReferrer(referrerUrl, installTimestamp, referrerClickTimestamp, installVersion)
                                    // Runs only after the save call returns, so an exception while
                                    // reading or saving leaves the flag unset.
                                    saveReferrerProcessedState()

                                } catch (e: Exception) {
                                    Log.e(TAG, "Error checking referer", e)
                                    Crashes.trackError(e)
                                } finally {
                                    // Ending the connection in finally releases it on both the
                                    // success path and the error path.
                                    referrerClient.endConnection()
                                }
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                Log.e(TAG, "InstallReferrer API does not support.")
                                referrerClient.endConnection()
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                // Unable to establish connection
                                Log.e(TAG, "InstallReferrer service couldn't be established.")
                                referrerClient.endConnection()
                            }
                        }
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        Log.e(TAG, "InstallReferrer service is unavailable")
                    }
                })
            }
        }
    }

    internal fun processReferrer(referrerUrl: String, installTimestamp: Long, referrerClickTimestamp: Long, installVersion: String) {
        Log.d(TAG, referrerUrl)
        // JSONObject keeps the two timestamps as numbers. A referrer "utm_source=x" with both
        // timestamps 0 is stored with "installTimestamp":0 rather than a quoted string.
        val json = mapOf(
            "referrerUrl" to referrerUrl,
            "installTimestamp" to installTimestamp,
            "referrerClickTimestamp" to referrerClickTimestamp,
            "installVersion" to installVersion
        )

        LocalStorage.saveFile(LocalStorageKeys.APP_INSTALL_REFERER.key, JSONObject(json).toString())
    }

    internal fun saveReferrerProcessedState() {
        val editor = sharedPrefs.edit()
        editor.putBoolean(SharedCacheKeys.INSTALL_REFERRER_ID.key, true)
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }

    companion object {
        private const val TAG = "InstallRefererHelper"
    }
}
