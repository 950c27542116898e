/*
 * Drives the app's FirebaseMessagingService by hand under Robolectric, feeding it RemoteMessage
 * bundles and checking what follows: the notification posted, the analytics events the
 * ShadowAppCenterAnalytics shadow records, and the URL the main activity loads when the tap intent
 * arrives. A message with only data keys must post nothing. A message with a notification payload
 * posts on the remote channel. The tap leads to the jump page both in a running activity and on a
 * cold start. A third case checks that a new FCM token becomes readable through the page bridge.
 */
package jp.co.calnetro.aigala

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.loadedUrl
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.webServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAppCenterAnalytics::class])
class NotificationTest {
    /**
     * Every tap is expected to load this prefix followed by the tap's query, then
     * "&from=notification&app_theme=light".
     */
    private val jump = "http://localhost:18080/#/jump?"

    private fun manager() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notifications() = shadowOf(manager()).allNotifications

    @Test
    fun aMessageIsShownAndItsTapOpensTheJumpPageWhileTheAppRuns() {
        webServer().use {
            val controller = launch()
            // The service only runs once launch has registered the unread-message channel, so the
            // notification code works against a fully set-up activity.
            awaitMain { manager().getNotificationChannel(MainActivity.unreadMsgUpdateChannelId) != null }
            val service = Robolectric.setupService(AppFirebaseMessagingService::class.java)
            // This bundle has data keys only and no notification payload, and the next assertion
            // requires that nothing is posted for it.
            service.onMessageReceived(RemoteMessage(bundleOf("notificationId" to "8")))
            assertTrue(notifications().isEmpty())
            // The gcm.n.* keys are how RemoteMessage carries a notification payload, so this
            // message has a title and body as well as the data keys.
            service.onMessageReceived(RemoteMessage(bundleOf(
                "gcm.n.e" to "1", "gcm.n.title" to "Hello", "gcm.n.body" to "A new message",
                "notificationId" to "7", "type" to "chat",
            )))
            val notification = notifications().single()
            assertEquals(MainActivity.remoteNotificationChannelId, notification.channelId)
            assertEquals("Hello", notification.extras.getString("android.title"))
            // Only the data keys are expected in the analytics properties, not the gcm.n.* ones,
            // and they must be the same for both the received and the opened event.
            val tracked = mapOf("notificationId" to "7", "type" to "chat")
            assertEquals(tracked, ShadowAppCenterAnalytics.named("UserReceivedNotification").single())

            // The shadow of the content PendingIntent holds the intent a tap would deliver, and
            // its "notificationData" extra is the query string later appended to the jump URL.
            val tap = shadowOf(notification.contentIntent).savedIntent
            val data = tap.getStringExtra("notificationData")!!
            assertTrue(data.contains("notificationId=7"))
            // newIntent delivers the tap to the activity that is already running. The expected URL
            // is therefore jump + data + "&from=notification&app_theme=light", where data contains
            // "notificationId=7".
            controller.newIntent(tap)
            awaitMain { loadedUrl(controller.get()) == "$jump$data&from=notification&app_theme=light" }
            assertEquals(tracked, ShadowAppCenterAnalytics.named("UserOpenedNotification").single())
        }
    }

    @Test
    fun aTapFromAColdStartOpensTheJumpPageWithTheFlattenedExtras() {
        webServer().use {
            // On a cold start the launch intent carries the extra directly, and the extra
            // notificationId=9 is expected to be flattened into the query as "notificationId=9".
            val activity = launch(Intent(Intent.ACTION_MAIN).putExtra("notificationId", "9")).get()
            awaitMain { loadedUrl(activity) == "${jump}notificationId=9&from=notification&app_theme=light" }
        }
    }

    @Test
    fun aNewTokenIsSavedForThePage() {
        val activity = launch().get()
        Robolectric.setupService(AppFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals("token-1", page(activity).requestDeviceToken())
    }
}
