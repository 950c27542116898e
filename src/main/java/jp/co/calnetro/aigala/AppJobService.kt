package jp.co.calnetro.aigala

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.microsoft.appcenter.crashes.Crashes
import java.io.IOException
import jp.co.calnetro.aigala.api.ApiClient

/**
 * The hourly job that MainActivity schedules: fetches the unread message count and shows it on
 * the UNREAD_MSG_UPDATE channel.
 */
class AppJobService : JobService() {

    /**
     * Does nothing without a stored access token; otherwise fetches off the main thread and asks
     * for a reschedule when the call failed.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val token = LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key, applicationContext)
        if (token.isNullOrEmpty()) {
            return false
        }
        Thread {
            jobFinished(params, !updateUnreadMsgCount())
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    private fun updateUnreadMsgCount(): Boolean {
        return try {
            val response = ApiClient.messageService(applicationContext).queryUnreadMsgCount().execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                Log.e(TAG, "Unread message count failed: ${response.code()}")
                return false
            }
            showUnreadMsgCount(body.totalCount)
            true
        } catch (e: IOException) {
            Crashes.trackError(e)
            false
        }
    }

    /**
     * A silent notification with the count as its number; none at 0.
     */
    private fun showUnreadMsgCount(count: Int) {
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        if (count == 0) {
            notificationManager.cancel(UNREAD_MSG_NOTIFICATION_ID)
            return
        }
        val notification = NotificationCompat.Builder(this, MainActivity.unreadMsgUpdateChannelId)
            .setSmallIcon(R.mipmap.notification)
            .setContentTitle(getString(R.string.unread_msg_update_content_title))
            .setNumber(count)
            .setSilent(true)
            .build()
        notificationManager.notify(UNREAD_MSG_NOTIFICATION_ID, notification)
    }

    companion object {
        private const val TAG = "AppJobService"
        private const val UNREAD_MSG_NOTIFICATION_ID = 1
    }
}
