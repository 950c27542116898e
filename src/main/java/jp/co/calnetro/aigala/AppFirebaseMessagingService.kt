/*
 * Handles Firebase Cloud Messaging callbacks. Each new device token is saved in LocalStorage. Each
 * incoming message that carries a notification with both a title and a body becomes a system
 * notification that opens MainActivity, and its receipt is then reported to App Center Analytics.
 * sendNotification fetches any icon and picture images on the calling thread through
 * getBitmapFromURL, creates the remote channel when it is missing, and posts the notification. Any
 * exception while building or posting is sent to App Center Crashes instead of being thrown.
 */
package jp.co.calnetro.aigala

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import jp.co.calnetro.aigala.tracking.EventName
import jp.co.calnetro.aigala.tracking.TrackingPropertyGenerator

class AppFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "AppFirebaseMessagingService"
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "Obtain appFirebaseMessaging token")
        // Each refreshed token overwrites the value stored under the DEVICE_TOKEN key.
        LocalStorage.saveFile(LocalStorageKeys.DEVICE_TOKEN.key, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")

        // Data-only messages, and notifications lacking a title or a body, stop here: nothing is
        // shown and no tracking event is sent.
        val notification = remoteMessage.notification ?: return
        val title = notification.title ?: return
        val message = notification.body ?: return
        // A missing attachment URL stays null, so no big picture is fetched. A missing icon URL
        // becomes "", which sendNotification treats as no icon.
        val attachmentImageUrl = remoteMessage.data["attachmentImageUrl"]
        val notificationImageUrl = remoteMessage.data["notificationImageUrl"] ?: ""
        val data = remoteMessage.data

        sendNotification(title, message, notificationImageUrl, attachmentImageUrl, data)

        // Tracking runs even when posting failed, because sendNotification catches its own
        // exceptions. A missing id or type is sent as "".
        Analytics.trackEvent(
            EventName.UserReceivedNotification.eventName,
            TrackingPropertyGenerator.generateNotificationProperty(
                remoteMessage.data[NotificationKeys.NotificationId.key] ?: "",
                remoteMessage.data[NotificationKeys.Type.key] ?: ""
            )
        )
    }

    private fun sendNotification(title: String, message: String, imageUrl: String, attachmentImageUrl: String?, data: Map<String, String>) {
        try {
            val intent = Intent(this, MainActivity::class.java)

            // Flattens the payload into one string, e.g. {type=a, notificationId=7} becomes
            // "type=a&notificationId=7", in map iteration order.
            intent.putExtra("notificationData", data.entries.map {
                "${it.key}=${it.value}"
            }.joinToString("&"))
            // MainActivity.handleNotification opens and tracks a notification by these two keys.
            intent.putExtra(NotificationKeys.NotificationId.key, data[NotificationKeys.NotificationId.key])
            intent.putExtra(NotificationKeys.Type.key, data[NotificationKeys.Type.key])

            // Android 12 and later require a PendingIntent to declare mutability.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
            // this intent's extras.
            val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else {
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }
            val channelId = MainActivity.remoteNotificationChannelId

            // A failed or undecodable download yields null, and the notification is still posted
            // without that image.
            val bitmap: Bitmap? = if (imageUrl.isNotEmpty()) getBitmapFromURL(imageUrl) else null

            val attachmentImage: Bitmap? = attachmentImageUrl?.let { getBitmapFromURL(it) }

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.mipmap.notification)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(message)

            // A downloaded attachment selects the expanded picture style. Otherwise, including
            // when the attachment download failed, the expanded view shows the full message text.
            val style = attachmentImage?.let {
                NotificationCompat.BigPictureStyle()
                    .bigPicture(it)
                    .setBigContentTitle(title)
                    .setSummaryText(message)
            } ?: NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(message)

            val notification = notificationBuilder
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setColor(this.getColor(R.color.color_accent))
                .build()

            val notificationManager = NotificationManagerCompat.from(applicationContext)
            // The channel is created only when none exists under this id; later messages reuse it.
            val chan = notificationManager.getNotificationChannel(channelId)
            if (chan == null) {
                val notificationChannel = NotificationChannel(channelId, getString(R.string.remote_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.description = getString(R.string.remote_notification_channel_description)
                notificationManager.createNotificationChannel(notificationChannel)
            }
            // Uptime milliseconds give notifications posted at different moments different ids, so
            // they stack instead of replacing one another.
            notificationManager.notify(SystemClock.uptimeMillis().toInt(), notification)
        } catch (e: Exception) {
            // When anything fails, no notification is shown, and the title and message are
            // attached to the error report.
            Crashes.trackError(e, mapOf("title" to title, "message" to message), emptyList())
        }
    }

    /**
     * Opens a connection to src and decodes the response body as a bitmap. `use` closes the
     * stream. An IOException is reported and returns null. BitmapFactory also returns null when
     * the body is not an image it can decode.
     */
    private fun getBitmapFromURL(src: String): Bitmap? {
        var bitmap: Bitmap?
        try {
            val url = URL(src)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input: InputStream = connection.inputStream
            bitmap = input.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()
        } catch (e: IOException) {
            // Log exception
            Crashes.trackError(e, mapOf("src" to src), emptyList())
            bitmap = null
        }
        return bitmap
    }

}
