/*
 * Checks the app's background work under Robolectric. Launching MainActivity schedules one
 * periodic job and publishes dynamic shortcuts. AppJobService's job reads an unread count from the
 * API server and posts or clears a notification. Each launch goes through AppHarness.launch, and
 * awaitMain holds each assertion until the main looper has done the launch's work. The job tests
 * first store tokens through LocalStorage, because the service reads them from there. They then
 * stub the API and auth servers with MockWebServer on fixed ports and check what each server
 * received and what was written back.
 */
package jp.co.calnetro.aigala

import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.ShortcutManager
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.launch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobScheduler = app.getSystemService(JobScheduler::class.java)!!
    private val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Maps each dynamic shortcut's id to the "shortcut" string extra of its intent; the !! fails
     * the test when a shortcut carries no intent.
     */
    private fun shortcutIntents() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts
        .associate { it.id to it.intent!!.getStringExtra("shortcut") }

    /** JobParameters as the system hands them, through its hidden constructor. */
    private fun jobParameters(): JobParameters {
        // Takes the constructor with the most parameters and fills every Int with 0, every Boolean
        // with false and any other type with null, so the object carries no real job id or extras.
        val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
        val arguments = constructor.parameterTypes.map { type ->
            when (type) {
                Int::class.java -> 0
                Boolean::class.java -> false
                else -> null
            }
        }
        return constructor.newInstance(*arguments.toTypedArray()) as JobParameters
    }

    @Test
    fun shortcutsArePublishedOnlyWithAnAccessToken() {
        launch()
        // Waiting for the pending job shows that the launch's startup work has run, so the empty
        // shortcut list below is not just checked too early.
        awaitMain { jobScheduler.allPendingJobs.isNotEmpty() }
        assertTrue(shortcutIntents().isEmpty())

        // With a stored access token, a second launch publishes exactly two shortcuts: "chats"
        // opens "room/list" and "search" opens "search".
        LocalStorage.saveFile(LocalStorageKeys.ACCESS_TOKEN.key, "token")
        launch()
        awaitMain { shortcutIntents().size == 2 }
        assertEquals(mapOf("chats" to "room/list", "search" to "search"), shortcutIntents())
    }

    @Test
    fun theHourlyJobShowsTheUnreadCountAndRefreshesAnExpiredToken() {
        launch()
        awaitMain { jobScheduler.allPendingJobs.isNotEmpty() }
        // single() requires that launching leaves exactly one pending job; it repeats hourly (60 ×
        // 60 × 1000 = 3,600,000 ms) on any network.
        val job = jobScheduler.allPendingJobs.single()
        assertEquals(AppJobService::class.java.name, job.service.className)
        assertEquals(60 * 60 * 1000L, job.intervalMillis)
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.networkType)

        val service = Robolectric.setupService(AppJobService::class.java)
        // No token is stored yet, so onStartJob answers false and the job ends at once, with no
        // work left running.
        assertFalse(service.onStartJob(jobParameters()))

        // An expired access token plus a refresh token make the job's first API call fail with 401
        // and start a refresh.
        LocalStorage.saveFile(LocalStorageKeys.ACCESS_TOKEN.key, "expired")
        LocalStorage.saveFile("refreshToken", "refresh-1")
        MockWebServer().use { api ->
            MockWebServer().use { auth ->
                api.enqueue(MockResponse().setResponseCode(401))
                // The API queue is used in order: 401 for the expired token, totalCount 3 for the
                // retried call, then totalCount 0 for the second job run below.
                api.enqueue(MockResponse().setBody("""{"totalCount":3}"""))
                api.enqueue(MockResponse().setBody("""{"totalCount":0}"""))
                api.start(18081)
                auth.enqueue(MockResponse().setBody("""{"access_token":"fresh","refresh_token":"refresh-2"}"""))
                auth.start(18082)

                // True means the job goes on asynchronously, so the test waits for jobFinished
                // before reading any request.
                assertTrue(service.onStartJob(jobParameters()))
                awaitMain { shadowOf(service).isJobFinished }
                assertFalse(shadowOf(service).isRescheduleNeeded)
                // Requests arrive in this order: the expired bearer to the API, a refresh grant
                // with refresh-1 to the token path, then a retry with the fresh token. Both new
                // tokens are persisted.
                assertEquals("Bearer expired", api.takeRequest().getHeader("Authorization"))
                val refresh = auth.takeRequest()
                assertEquals("/B2C_1A_AppCertSignUp/oauth2/v2.0/token", refresh.path)
                assertTrue(refresh.body.readUtf8().contains("grant_type=refresh_token&refresh_token=refresh-1"))
                assertEquals("Bearer fresh", api.takeRequest().getHeader("Authorization"))
                assertEquals("fresh", LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key))
                assertEquals("refresh-2", LocalStorage.readFiles("refreshToken"))
                // Exactly one notification is posted on the unread channel, and its number is 3,
                // the count from the retried response.
                val unread = shadowOf(notificationManager).allNotifications.single()
                assertEquals(MainActivity.unreadMsgUpdateChannelId, unread.channelId)
                assertEquals(3, unread.number)

                // A second run on a new service instance gets totalCount 0, and the notification
                // is removed rather than updated.
                val again = Robolectric.setupService(AppJobService::class.java)
                assertTrue(again.onStartJob(jobParameters()))
                awaitMain { shadowOf(again).isJobFinished }
                assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
            }
        }
    }

    @Test
    fun aFailedRefreshEndsTheCallWithItsFirst401() {
        // Makes a server answer every request with the same status however many arrive, so the
        // request counts below show how many calls were made.
        fun MockWebServer.answering(code: Int) = apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code)
            }
        }
        LocalStorage.saveFile(LocalStorageKeys.ACCESS_TOKEN.key, "expired")
        MockWebServer().use { api ->
            MockWebServer().use { auth ->
                api.answering(401).start(18081)
                auth.answering(400).start(18082)
                val service = Robolectric.setupService(AppJobService::class.java)
                assertTrue(service.onStartJob(jobParameters()))
                awaitMain { shadowOf(service).isJobFinished }
                // After the auth server answers 400, the job finishes and asks to be rescheduled.
                // One API call and one auth call mean the first 401 is not retried.
                assertTrue(shadowOf(service).isRescheduleNeeded)
                assertEquals(1, api.requestCount)
                assertEquals(1, auth.requestCount)
            }
        }
    }
}
