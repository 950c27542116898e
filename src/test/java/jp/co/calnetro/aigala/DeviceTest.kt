/*
 * Tests MainActivity's device-facing behaviour: the back key, link and asset handling in its
 * WebViewClient, file upload through its WebChromeClient, permission requests, and page calls made
 * through AppHarness.page. The field initialisers launch a fresh activity for each test. The tests
 * drive the WebView's clients through Robolectric shadows instead of through a loaded page.
 * answerPermissions replays the last permission request into onRequestPermissionsResult, so upload
 * and notification flows go on as they would after a real dialog. Upload answers collect in
 * uploads, where null means the page got no files. Shadow Firebase and AppCenter classes collect
 * analytics.
 */
package jp.co.calnetro.aigala

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient
import android.widget.TextView
import java.time.Duration
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.lastScript
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.request
import jp.co.calnetro.aigala.cache.SharedCacheKeys
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFirebaseAnalytics::class, ShadowAppCenterAnalytics::class])
class DeviceTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own launched
     * activity and an empty uploads list.
     */
    private val activity = launch().get()
    private val webView = activity.webView
    /**
     * Each upload callback appends its answer; a null entry is a cancelled, refused or empty
     * upload.
     */
    private val uploads = mutableListOf<Array<Uri>?>()

    /**
     * Builds open-mode chooser parameters from the accept types and capture flag. The assertion
     * requires the activity's WebChromeClient to take over the chooser by returning true.
     */
    private fun chooseFiles(vararg accept: String, capture: Boolean) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, { uploads.add(it) }, params))
    }

    /** Answers MainActivity's last permission request as the user would. */
    private fun answerPermissions(granted: Boolean): List<String> {
        // Permissions are granted on the application before the result is delivered, so later
        // permission checks agree with the answer; every requested permission gets the same
        // result.
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        return request.requestedPermissions.toList()
    }

    @Test
    fun backKeyFollowsThePagesAnswer() {
        val shadow = shadowOf(webView)
        shadow.setCanGoBack(true)
        // Each back press asks the page through window.ResolveBackKey() and passes the answer to
        // the stored callback.
        fun back(answer: String) {
            activity.onBackPressed()
            assertEquals("window.ResolveBackKey()", shadow.lastEvaluatedJavascript)
            shadow.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        // "false" keeps the page and "null" goes back once. "quit" shows a toast and finishes the
        // activity only after a delay: it is not finishing at first, and it is after 1200 ms of
        // idling.
        back("false")
        assertEquals(0, shadow.goBackInvocations)
        back("null")
        assertEquals(1, shadow.goBackInvocations)
        back("\"quit\"")
        assertEquals("Hiding the app", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pageLoadingHandsOutListedLinksServesAssetsAndShowsTheOverlay() {
        val client = shadowOf(webView).webViewClient
        // The listed search URL is opened outside the app through a started activity that carries
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://www.bing.com/search?q=a")))
        assertEquals("https://www.bing.com/search?q=a", shadowOf(activity).nextStartedActivity.dataString)
        // With checkActivities on, starting an intent that no activity resolves fails; the mailto
        // link has none, so the app shows its external-link warning dialog.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:team@example.com")))
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(activity.getString(R.string.open_external_warning_message), message.text.toString())

        // Asset requests under /static/ are answered from the app's assets with a matching MIME
        // type and the same bytes. The stylesheet gets null, so the WebView loads it itself.
        val logo = client.shouldInterceptRequest(webView, request("http://localhost:18080/static/logo.png"))!!
        assertEquals("image/png", logo.mimeType)
        assertArrayEquals(activity.assets.open("logo.png").readBytes(), logo.data.readBytes())
        assertNull(client.shouldInterceptRequest(webView, request("http://localhost:18080/static/normalize.css")))

        // The overlay shows when the page starts and hides when it finishes; a second finish logs
        // no second load-duration event.
        client.onPageStarted(webView, "http://localhost:18080/", null)
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        client.onPageFinished(webView, "http://localhost:18080/")
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        client.onPageFinished(webView, "http://localhost:18080/")
        assertEquals(1, ShadowAppCenterAnalytics.named("AppWebviewLoadDuration").size)
    }

    @Test
    fun externalLinksAreMatchedByPrefix() {
        val client = shadowOf(webView).webViewClient
        for ((url, external) in listOf(
            "https://www.chat-site.example/c" to true,
            "https://privacy.microsoft.com/en" to true,
            "https://www.bing.com" to false,
            "http://localhost:18080/#/https://www.bing.com/" to false,
        )) {
            assertEquals(url, external, client.shouldOverrideUrlLoading(webView, request(url)))
        }
    }

    @Test
    fun fileUploadAsksForPermissionsThenOffersTheCameraAndACancelAnswersNull() {
        // Registers an activity for ACTION_IMAGE_CAPTURE so that the chooser can offer the camera.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        chooseFiles("image/*", capture = true)
        // A capture-enabled image upload asks for CAMERA, then READ_MEDIA_IMAGES.
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES), answerPermissions(granted = true))

        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertEquals("jp.co.calnetro.aigala.provider", capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)

        // Cancelling the chooser answers the page exactly once, with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf<Array<Uri>?>(null), uploads)
    }

    @Test
    fun aRefusedPermissionAnswersTheUploadWithNull() {
        // Refusing the permissions answers the upload with null and shows the permission warning
        // dialog.
        chooseFiles("image/*", capture = true)
        answerPermissions(granted = false)
        assertEquals(listOf<Array<Uri>?>(null), uploads)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(activity.getString(R.string.request_permission_warning_message), message.text.toString())
    }

    @Test
    fun aPickedResultWithoutDataAnswersTheUploadWithNull() {
        // Permissions are granted ahead, so the chooser starts with no request; a RESULT_OK with
        // no data intent still answers null.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        chooseFiles("image/*", capture = false)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf<Array<Uri>?>(null), uploads)
    }

    @Test
    fun theAcceptTypesChooseTheMimeType() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        for ((accept, mimeType) in listOf(
            listOf("image/*") to "image/*",
            listOf("video/*") to "video/*",
            listOf("image/*", "video/*") to "*/*",
            listOf<String>() to "*/*",
        )) {
            chooseFiles(*accept.toTypedArray(), capture = false)
            assertEquals(mimeType, shadowOf(activity).nextStartedActivityForResult.intent.type)
        }
    }

    @Test
    fun analyticsEventsAreLoggedWithTypedParameters() {
        // Ints, strings and booleans keep their types, but 1.5 is logged as the string "1.5". A
        // logEvent with no name logs nothing.
        page(activity).requestAnalyticsEvent("""{"command":"logEvent","name":"e","value":{"n":3,"s":"x","b":true,"r":1.5}}""")
        val params = ShadowFirebaseAnalytics.named("e").single()
        assertEquals(listOf(3, "x", true, "1.5"), listOf("n", "s", "b", "r").map { params.get(it) })
        val logged = ShadowFirebaseAnalytics.events.size
        page(activity).requestAnalyticsEvent("""{"command":"logEvent","value":{"n":3}}""")
        assertEquals(logged, ShadowFirebaseAnalytics.events.size)
    }

    @Test
    fun deviceCallsStartTheirIntentsAndReadTheClipboard() {
        val page = page(activity)
        // Opens the app notification settings for this package, views the given URL, returns the
        // clipboard's text and asks only for POST_NOTIFICATIONS.
        page.openPushSetting()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals("jp.co.calnetro.aigala", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        page.openExternalLinks("https://news.example/")
        assertEquals("https://news.example/", shadowOf(activity).nextStartedActivity.dataString)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "pasted"))
        assertEquals("pasted", page.requestPasteString())
        page.requestNotificationPermission()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), answerPermissions(granted = true))
    }

    @Test
    fun requestClearWebviewDeletesTheAppsFilesAndClearsTheWebView() {
        val page = page(activity)
        page.registerAccessToken("access")
        page.registerBackupData("backup")
        // Deletes the stored access token but not the backup data, clears the WebView's cache,
        // history and form data, and reloads it once.
        page.requestClearWebview(true)
        assertNull(LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key))
        // deleteAllFiles keeps the files that LocalStorageKeys doesn't name.
        assertEquals("backup", page.requestBackupData())
        val shadow = shadowOf(webView)
        assertTrue(shadow.wasClearCacheCalled() && shadow.wasClearHistoryCalled() && shadow.wasClearFormDataCalled())
        assertEquals(1, shadow.reloadInvocations)
    }

    @Test
    fun reviewRunsOnceAndAnswersTheCallback() {
        // The Play Store is missing here: the review flow fails with ReviewException -1.
        page(activity).requestReviewApp("onReview")
        // The callback receives true and the error code as a string, and AppLaunchReview logs the
        // same code.
        awaitMain { lastScript(activity) == "window && window.onReview(true, \"-1\")" }
        assertEquals("-1", ShadowAppCenterAnalytics.named("AppLaunchReview").single()["errorCode"])
        // Once REVIEW_APP_ID is set, the next request answers "Already Requested".
        SharedCacheUtil.instance().edit().putBoolean(SharedCacheKeys.REVIEW_APP_ID.key, true).commit()
        page(activity).requestReviewApp("onReview")
        awaitMain { lastScript(activity) == "window && window.onReview(true, \"Already Requested\")" }
    }

    @Test
    fun storagePermissionsAreAskedAtStart() {
        // The storage request comes asynchronously after launch and asks for
        // WRITE_EXTERNAL_STORAGE, then READ_EXTERNAL_STORAGE.
        awaitMain { shadowOf(activity).lastRequestedPermission != null }
        val asked = answerPermissions(granted = false)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), asked)
        // The rationale and the toast are for API levels below 30 only; this is SDK 35.
        assertNull(ShadowToast.getLatestToast())
    }
}
