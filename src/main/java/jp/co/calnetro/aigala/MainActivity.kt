/*
 * Hosts the app's single WebView and links it to native services. onCreate applies the saved
 * theme, configures the WebView, picks a start URL from a launcher shortcut, intent data or a
 * dynamic link, and sends each URL through loadWebView. loadWebView checks that the server is
 * reachable on a shared single-thread executor, then loads the URL on the UI thread. Background
 * setup runs in lifecycleScope after the first load is queued. The page calls the MainInterface
 * overrides, and results go back by evaluating window functions, with flags tying lifecycle
 * callbacks to the auth, notification and file-upload flows.
 */
package jp.co.calnetro.aigala

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.Toast
import android.app.Activity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import java.net.URLDecoder
import java.util.concurrent.Executors
import jp.co.calnetro.aigala.billing.BillingManager
import jp.co.calnetro.aigala.cache.ImageCacheManager
import jp.co.calnetro.aigala.cache.SharedCacheKeys
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import jp.co.calnetro.aigala.customtab.OAuthManager
import jp.co.calnetro.aigala.tracking.EventName
import jp.co.calnetro.aigala.tracking.TrackingPropertyGenerator
import jp.co.calnetro.aigala.util.Reachability
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The MainInterface overrides below are the native actions the page can trigger: auth redirect,
 * image preview, analytics, notification permission, theme change, cache clearing and review.
 */
class MainActivity : AppCompatActivity(), MainInterface {

    /**
     * Assigned in initWebview, so reading it before onCreate reaches that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var loadingOverlay: LinearLayout
    /**
     * Assigned once in initWebview. Every method that touches webView depends on onCreate having
     * run first.
     */
    private lateinit var _webView: WebView
    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly. It is built in
     * onCreate, registered in onStart and unregistered in onStop.
     */
    private var deepLinkListener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    /**
     * Set true by redirectAuthWebview and read in onResume. Coming back with it still true and no
     * result in flight tells the page the login was cancelled. It is saved and restored across
     * recreation.
     */
    private var isCustomTabOpened = false
    /**
     * True from handleAuthCallback until its JavaScript evaluation completes. This stops onResume
     * from sending a second "cancel" result while a real one is pending.
     */
    private var isSendingAuthResult = false

    /**
     * Makes handleNotification act at most once between stops, so a replayed intent opens one jump
     * link. onStop resets it so a later notification can be handled.
     */
    private var notificationIsHandled = false
    /**
     * Prevents stacked dialogs when both storage permissions are denied in one result and each
     * would show the rationale.
     */
    private var permissionDialogIsOpen = false
    //For In App Review
    private var reviewManager: ReviewManager? = null

    /**
     * The page's pending file-chooser callback. It must be answered exactly once, with URIs or
     * null, and then cleared; the result handlers below do both.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Fallback answers for a camera capture that returns no data string. The photo path wins when
     * both are set.
     */
    var photoFilePath: String? = null
    var videoFilePath: String? = null

    /**
     * Used by askAppPermission to find missing permissions, and matched in the permission result,
     * where a rationale is shown only below Android R.
     */
    private val permissionsStorage = arrayListOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE)

    /**
     * The same id schedules the job in registerJob and cancels it in cancelJob.
     */
    private var jobId = 1

    private val oAuthManager = OAuthManager()

    private fun createFirebaseAnalytics(): FirebaseAnalytics {
        return FirebaseAnalytics.getInstance(applicationContext)
    }

    /**
     * Created on first use, which may happen in entryPoint during onCreate or on
     * Dispatchers.Default inside initMessageService.
     */
    val firebaseAnalytics by lazy {
        createFirebaseAnalytics()
    }

    /**
     * First touched in initWebview when the web view client is built.
     */
    val imageCacheManager by lazy {
        ImageCacheManager(applicationContext)
    }

    /**
     * Listens for local ACTION_REQUEST_AUTH broadcasts. It passes the "state" extra as the search
     * string, with no error, to handleAuthCallback.
     */
    private val mRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "Received Authorization flow request from custom tab")
            val urlState = intent.getStringExtra("state")
            handleAuthCallback(urlState, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the inflated layout uses the theme stored by ThemeManager.
        setTheme(if (!ThemeManager.getIsDarkTheme(this)) {
            R.style.Theme_MyApplication
        } else {
            R.style.Theme_MyApplication_DayNight
        })
        setContentView(R.layout.activity_main)
        //Init Webview
        initWebview()
        //Load webview with entry point or deeplink/shortcut if any
        loadWebView(entryPoint())
        //Init billing service
        BillingManager.getInstance(applicationContext)?.setWebView(webView)

        // The listeners are bound to this activity, so they are dropped if it stops before the
        // task completes. A link found here is queued after the entry-point load and replaces it.
        Firebase.dynamicLinks.getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                // Get deep link from result (may be null if no link is found)
                if (pendingDynamicLinkData?.link != null) {
                    Log.d(TAG, pendingDynamicLinkData.link.toString())
                    // The link is logged even when canOpenLink rejects it; only canOpenLink
                    // decides whether it loads.
                    val deepLink = AppDeepLink(pendingDynamicLinkData)
                    //Log Facebook/Firebase
                    val logger = AppEventsLogger.newLogger(this)
                    // The same bundle goes to both the app-events logger and Firebase under the
                    // event name app_deep_link.
                    val logBundle = Bundle()
                    logBundle.putString("deepLink", deepLink.openLink)
                    logBundle.putString("deepUtm", deepLink.utm)
                    logger.logEvent("app_deep_link", logBundle)
                    firebaseAnalytics.logEvent("app_deep_link", logBundle)
                    //Open link
                    if (deepLink.canOpenLink()) {
                        Log.d(TAG, deepLink.openLink!!)
                        loadWebView(deepLink.openLink)
                    }
                } else {
                    Log.d(TAG, "No deep link")
                }
            }
            .addOnFailureListener(this) { e -> Log.w(TAG, "getDynamicLink:onFailure", e) }

        //Handle notification if the activity was launched with notification data
        if (intent.data == null && intent.action != LAUNCHER_SHORTCUT && !isActivityDestroyed(savedInstanceState)) {
            // Runs only for a plain launch. It skips intents with deep-link data, shortcut
            // launches, and recreations flagged by onSaveInstanceState, so rotating the device
            // does not reopen the notification link.
            handleNotification(intent.extras)
        }

        //Register Auth flow receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestReceiver, IntentFilter(WebAuthActivity.ACTION_REQUEST_AUTH))

        // Reacts only to the "deeplink" key. The value is URL-decoded as UTF-8, its channel is
        // saved, and app_ddl_link is logged with the stored timestamp (0 when absent). Any
        // exception, such as bad percent-encoding, goes to Crashes.trackError instead of escaping
        // the callback.
        deepLinkListener = SharedPreferences.OnSharedPreferenceChangeListener { sharePref, key ->
            Log.d(TAG, "Deep link changed")
            try {
                if ("deeplink" == key) {
                    val rawDeepLink = sharePref.getString(key, "") as String
                    val deepLink = URLDecoder.decode(rawDeepLink, "utf8")
                    AppDeepLink.saveChannelFromDeepLink(Uri.parse(deepLink), firebaseAnalytics)
                    val savedTimeStamp = sharePref.getLong("timestamp", 0)
                    Log.d(TAG, "Deep link retrieved: $deepLink")
                    val ddlBundle = Bundle().apply {
                        putString("deepLink", deepLink)
                        putLong("timestamp", savedTimeStamp)
                    }
                    firebaseAnalytics.logEvent(
                        "app_ddl_link",
                        ddlBundle
                    )
                }
            } catch (e: Exception) {
                Crashes.trackError(e)
            }
        }

        // The steps run in order on the main dispatcher. Each suspend call finishes its
        // withContext block before the next starts, and the coroutine is cancelled when the
        // activity is destroyed.
        lifecycleScope.launch {
            //Register referrer installing
            InstallRefererHelper(this@MainActivity).processReferrer()
            //Async task for FCM Token and notification channels
            initMessageService()
            //Request permissions
            askAppPermission()
            //Async task for registering Job Background service
            registerJob()
            //Async task create shortcut
            createShortcuts()
            // initWebview never sets a user agent, so this stores the WebView's default string
            // under ORIGINAL_UA.
            saveOriginalUA(_webView.settings.userAgentString)

            /*
            enabled debug webview if build debuggable is true
             */
            if (0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) {
                // The flags test is nonzero only in debuggable builds. The setting applies
                // process-wide to every WebView.
                WebView.setWebContentsDebuggingEnabled(true)
            }
        }

    }

    /**
     * Must run before loadWebView and before anything reads webView or loadingOverlay.
     */
    private fun initWebview() {
        // The non-null assertions throw if the layout lacks either ID.
        _webView = findViewById<WebView>(R.id.webview)!!
        loadingOverlay = findViewById<LinearLayout>(R.id.line2)!!
        val webSettings = _webView.settings

        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // A fixed 100% text zoom ignores the system font scale, so the page layout does not change
        // with the user's font size.
        webSettings.textZoom = 100
        // Lets page media start playing without a tap.
        webSettings.mediaPlaybackRequiresUserGesture = false
        // Compatibility mode lets an HTTPS page load some insecure subresources instead of
        // blocking all of them.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Exposed as window.WebView to every page loaded in this view.
        _webView.addJavascriptInterface(WebAppInterface(this), "WebView")

        _webView.webViewClient = AppWebViewClient(this, imageCacheManager)

        _webView.webChromeClient = AppWebChromeClient(this)
    }

    /**
     * The public accessor other classes use, for example BillingManager in onCreate.
     */
    val webView: WebView
    get() = _webView

    /**
     * Generate entry point
     */
    private fun entryPoint(): String {
        var entry = getString(R.string.entry_point)
        //Load webview with entry point or deeplink/shortcut if any
        if (intent.action == LAUNCHER_SHORTCUT) {
            //Load webview with entry point or deeplink/shortcut if any
            val shortcut = intent?.getStringExtra("shortcut")
            if (null != shortcut) {
                entry = "$entry#/$shortcut"
            }
        } else {
            val data = intent.data
            if(null != data){
                Log.d(TAG, "Intent data: $data")
                val dataStr = data.toString()
                // For a non-https scheme, everything after the first "://" becomes the fragment,
                // with no slash added.
                val splitData = dataStr.split("://")
                if (data.scheme != "https") {
                    entry = "$entry#${splitData[1]}"
                }
                //save utm to deep link
                AppDeepLink.saveChannelFromDeepLink(data, firebaseAnalytics)
            }
        }
        return entry
    }

    /**
     * First use of Messaging Service handler
     */
    private suspend fun initMessageService() {
        //Launch in Background
        withContext(Dispatchers.Default) {
            // Get token
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // On failure the FCM error message (or "") is tracked and no token is stored.
                    val failedException = task.exception
                    Analytics.trackEvent(
                        EventName.FCMRetrieveToken.eventName,
                        TrackingPropertyGenerator.generateFCMProperty(failedException?.message ?: "")
                    )
                    return@addOnCompleteListener
                }
                // A null result leaves any previously stored token in place.
                val token = task.result ?: return@addOnCompleteListener
                LocalStorage.saveFile(LocalStorageKeys.DEVICE_TOKEN.key, token)
            }

            //Create Notification channel for Android 8+
            val updateUnreadMsgChannel = NotificationChannel(
                unreadMsgUpdateChannelId,
                getString(R.string.unread_msg_update_channel_name),
                NotificationManager.IMPORTANCE_MIN
            )
            // IMPORTANCE_MIN keeps unread-count updates silent, while pushes meant to be seen use
            // IMPORTANCE_DEFAULT.
            updateUnreadMsgChannel.description =
                getString(R.string.unread_msg_update_channel_description)
            //Create Notification channel for Android 8+
            val displayAppPushChannel = NotificationChannel(
                remoteNotificationChannelId,
                getString(R.string.remote_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            displayAppPushChannel.description =
                getString(R.string.remote_notification_channel_description)

            // createNotificationChannel with an existing id only updates its name and description,
            // so repeating this on each launch does not duplicate the channels.
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(updateUnreadMsgChannel)
            notificationManager.createNotificationChannel(displayAppPushChannel)

            // With a stored account id, it becomes the default event parameter account_id and the
            // user property auth_id. Without one, these Firebase settings are not touched.
            val userId = LocalStorage.readFiles(LocalStorageKeys.CALNETRO_ID.key)
            userId?.let {
                val params =
                    Bundle().apply { putString("account_id", it) }
                //Register Default set Id of Analytics Event
                firebaseAnalytics.setDefaultEventParameters(params)
                //Register User property set Id of Analytics Event
                firebaseAnalytics.setUserProperty("auth_id", it)
            }
        }
    }

    /**
     * Builds the link from notificationData, or else from every extra joined as key=value with
     * "&". For example, extras {room=5, id=9} give "room=5&id=9", ordered by keySet. Non-string
     * extras read as null and render as "null".
     */
    private fun handleNotification(bundle: Bundle?) {
        if (bundle == null)
            return
        if(!bundle.containsKey(NotificationKeys.NotificationId.key))
            return
        if (notificationIsHandled) {
            //Already process, skip
            return
        } else {
            notificationIsHandled = true
        }
        //Jump to notification chat link with notification data
        var notificationLink = bundle.getString("notificationData");
        if (null == notificationLink) {
            notificationLink = bundle.keySet().joinToString("&") { key ->
                "$key=${bundle.getString(key)}"
            }
        }
        // A link equal to either exact string opens nothing and is not tracked. Otherwise "room=5"
        // becomes "<entry>#/jump?room=5&from=notification", and loadWebView later appends
        // "&app_theme=…".
        if (notificationLink != "tracing_intent_id=null" && notificationLink != "startFromLauncher=shortcut") {
            //Open the notification link and log the event
            loadWebView(
                getString(R.string.entry_point) + "#/jump?" + notificationLink + "&from=notification"
            )
            Analytics.trackEvent(
                EventName.UserOpenedNotification.eventName,
                TrackingPropertyGenerator.generateNotificationProperty(bundle.getString(NotificationKeys.NotificationId.key) ?: "", bundle.getString(NotificationKeys.Type.key) ?: "")
            )
        }
    }

    private fun loadWebView(url: String) {
        // The reachability check runs off the main thread, one load after the other, so that a
        // later load (a notification or dynamic link) replaces an earlier one. WebView calls are
        // posted back with runOnUiThread because the WebView must be used on its UI thread.
        loadExecutor.execute {
            // Reachability is checked against the configured entry point, not the URL being
            // loaded, and the check runs on the executor thread.
            if (Reachability.hasServerConnected(this, getString(R.string.entry_point))) {
                runOnUiThread {
                    var entryPoint = url
                    Log.d(TAG, "Loading $entryPoint")
                    if (!entryPoint.contains("#")) {
                        entryPoint = "$entryPoint#/"
                    }
                    val isDarkTheme = ThemeManager.getIsDarkTheme(this)
                    // "&" is used when a "?" already exists, as in the jump links, which end with
                    // "&from=notification&app_theme=light".
                    entryPoint += if (entryPoint.contains("?")) {
                        "&app_theme=${if(isDarkTheme) "dark" else "light"}"
                    } else {
                        "?app_theme=${if(isDarkTheme) "dark" else "light"}"
                    }
                    webView.loadUrl(entryPoint)
                }
            } else {
                // When the server is unreachable, the requested URL is dropped and the bundled
                // offline page is shown instead.
                runOnUiThread { webView.loadUrl("file:///android_asset/offline.html?env=prod") }
            }
        }
    }

    private fun saveOriginalUA(originalUA: String){
        LocalStorage.saveFile(LocalStorageKeys.ORIGINAL_UA.key, originalUA)
    }

    /**
     * Below API 33 nothing is requested. The result goes to requestMultiplePermissions, which
     * shares handling with the storage request.
     */
    override fun requestNotificationPermission() {
        // For Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // 33
            if (ActivityCompat.checkSelfPermission(
                    this,
                    NotificationPermission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                requestMultiplePermissions.launch(arrayOf(NotificationPermission))
            }
        }
    }

    /**
     * Show Notification Permission Rationale
     */
    private fun showNotificationPermissionRationale() {
        // "Ok" requests the permission again, and "Cancel" just closes the dialog.
        MaterialAlertDialogBuilder(this, R.style.Theme_MyApplication_AlertDialog)
            .setTitle(R.string.action_settings)
            .setMessage(R.string.request_permission_message)
            .setPositiveButton("Ok") { _, _ ->
                requestNotificationPermission()
            }
            .setNegativeButton("Cancel", null)
            .show();
    }


    /**
     * All three ways out of the dialog (Ok, Cancel and dismiss) reset permissionDialogIsOpen. "Ok"
     * runs askAppPermission again for whatever is still missing.
     */
    private fun showStoragePermissionRationale() {
        if (permissionDialogIsOpen) return
        permissionDialogIsOpen = true
        MaterialAlertDialogBuilder(this, R.style.Theme_MyApplication_AlertDialog)
            .setTitle(R.string.action_settings)
            .setMessage(R.string.request_permission_message1)
            .setPositiveButton("Ok") { _, _ ->
                askAppPermission()
                permissionDialogIsOpen = false
            }
            .setNegativeButton("Cancel") { _, _ ->
                permissionDialogIsOpen = false
            }
            .setOnDismissListener { permissionDialogIsOpen = false }
            .show()
    }

    /**
     * Registered as a property initializer so it exists before the activity is started, as
     * registerForActivityResult requires. Any denied entry clears isAllowed. A denied notification
     * permission shows a rationale or toast on API 33+ and logs user_reject_notification. A denied
     * storage permission reacts only below Android R.
     */
    val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            var isAllowed = true
            it.entries.forEach { permission ->
                if(!permission.value) {
                    isAllowed = false
                    when(permission.key) {
                        Manifest.permission.POST_NOTIFICATIONS -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
                                    showNotificationPermissionRationale()
                                else
                                    Toast.makeText(
                                        this,
                                        R.string.request_permission_toast_message,
                                        Toast.LENGTH_LONG
                                    ).show()
                            }
                            firebaseAnalytics.logEvent("user_reject_notification", Bundle())
                        }
                        in permissionsStorage -> {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                if (shouldShowRequestPermissionRationale(permission.key))
                                    showStoragePermissionRationale()
                                else {
                                    Toast.makeText(
                                        this,
                                        R.string.request_storage_toast_message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
                // Logs every entry of the result, granted or not.
                Log.e(TAG, "${permission.key} = ${permission.value}")
            }
            //Reopen File chooser intent
            val chooserIntent = fileChooserIntent
            // A pending chooser intent is launched only when everything was granted. Otherwise the
            // page's callback gets null so it can open a chooser again, and the dialog offers the
            // app's settings screen. fileChooserIntent is cleared either way.
            if (chooserIntent != null) {
                if (isAllowed) {
                    getUploaderFileResult.launch(chooserIntent);
                    fileChooserIntent = null
                } else {
                    if (filePathCallback != null) {
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                    }
                    MaterialAlertDialogBuilder(this, R.style.Theme_MyApplication_AlertDialog)
                        .setMessage(getString(R.string.request_permission_warning_message))
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("OK") { _, _ ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                            // The settings screen starts only when some activity resolves the
                            // intent.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent)
                            }
                        }
                        .create().show()
                }
                fileChooserIntent = null
            }
        }

    /**
     * Public so other classes can park a chooser intent while permissions are requested;
     * requestMultiplePermissions launches or discards it.
     */
    var fileChooserIntent: Intent? = null;

    /**
     * With RESULT_OK, a data string from a picked file wins; if there is none, the captured photo
     * path and then the video path are used. RESULT_CANCELED answers null. Any other result code
     * leaves filePathCallback untouched.
     */
    val getUploaderFileResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        Log.d(TAG, it.toString())
        if (it.resultCode == RESULT_OK) {
            if (filePathCallback != null) {
                var finalResult: Array<Uri>? = null
                val results = it.data
                val dataString = results?.dataString
                if (dataString == null && (photoFilePath != null || videoFilePath != null)) {
                    finalResult = arrayOf(Uri.parse(photoFilePath ?: videoFilePath))
                } else if (dataString != null) {
                    finalResult = arrayOf(Uri.parse(dataString))
                }
                // With neither, null answers the page so that a later chooser can open.
                filePathCallback?.onReceiveValue(finalResult)
                filePathCallback = null
            }
        } else if (it.resultCode == RESULT_CANCELED) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
        }
    }

    /**
     * Cancels the periodic job scheduled by registerJob under the same jobId. It is called from
     * onDestroy.
     */
    private fun cancelJob() {
        val jobScheduler =
            getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.cancel(jobId)
    }

    /**
     * Purchases are synced on every resume. When a real auth result arrived first,
     * handleAuthCallback already cleared isCustomTabOpened, so no cancel is sent.
     */
    override fun onResume() {
        super.onResume()
        BillingManager.getInstance(this)?.syncPurchases()
        if(isCustomTabOpened) {
            if (!isSendingAuthResult) {
                handleAuthCallback(null, "cancel")
            }
            isCustomTabOpened = false
        }
    }

    /**
     * Only notification extras are acted on here. Shortcut or deep-link data in a new intent is
     * not loaded by this method.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleNotification(intent?.extras)
    }

    /**
     * The page is blanked and its child views removed before destroy, and the auth receiver is
     * unregistered after the WebView is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        BillingManager.getInstance(this)?.stopBilling()
        cancelJob()
        webView.loadUrl("about:blank")
        webView.removeAllViews()
        webView.destroy()
        // Unregister receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestReceiver)
    }

    override fun onStart() {
        super.onStart()
        // Deep-link preference changes are observed only while the activity is started.
        SharedCacheUtil.getDdlPrefs()?.registerOnSharedPreferenceChangeListener(deepLinkListener)
    }

    override fun onStop() {
        super.onStop()
        SharedCacheUtil.getDdlPrefs()
            ?.unregisterOnSharedPreferenceChangeListener(deepLinkListener)
        // Clearing the flag lets a notification delivered after the next start be handled.
        notificationIsHandled = false
    }

    /**
     * The page's window.ResolveBackKey decides what happens. Its result arrives JSON-encoded, so
     * the string quit is seen as "\"quit\"". "quit" shows a toast and, after 1200 ms, finishes and
     * moves the task back. "false" means the page handled the key. Any other value goes back in
     * history when possible.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        try {
            webView.evaluateJavascript("window.ResolveBackKey()") {
                if (it == "\"quit\"" || it == "'quit'") {
                    val toast = Toast.makeText(
                        this,
                        "Hiding the app",
                        Toast.LENGTH_SHORT
                    )
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()

                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        toast.cancel()
                        finish()
                        moveTaskToBack(true)
                    }, 1200)
                } else if (it != "false" && webView.canGoBack()) {
                    webView.goBack()
                }
            }
        } catch (e: RuntimeException) {
            Log.e("onBackPressed", e.message ?: "Failed to execute script")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written on every save so that onCreate after recreation skips the notification replay.
        // It is never set on a fresh launch.
        outState.putBoolean(IsActivityDestroyed, true)
        outState.putBoolean(KEY_CUSTOM_TAB_OPENED, isCustomTabOpened)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        isCustomTabOpened = savedInstanceState.getBoolean(KEY_CUSTOM_TAB_OPENED, false)
    }

    /**
     * A null bundle means a fresh launch, so it returns false.
     */
    private fun isActivityDestroyed(savedInstanceState: Bundle?): Boolean {
        return if (savedInstanceState != null) {
            savedInstanceState.getBoolean(IsActivityDestroyed, false)
        } else {
            false
        }
    }

    /**
     * Requests only the storage permissions not yet granted; when all are granted, nothing is
     * launched.
     */
    private fun askAppPermission(){
        //Request Storage permission
        val permArray = ArrayList<String>()
        permissionsStorage.forEach {
            val granted = ActivityCompat.checkSelfPermission(
                this, it
            ) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                permArray.add(it)
            }
        }
        if(permArray.isNotEmpty()){
            requestMultiplePermissions.launch(permArray.toTypedArray());
        }
    }

    /**
     * URLs containing none of the three provider host substrings open in WebAuthActivity. The
     * others go to oAuthManager, whose fallback opens the URI with ACTION_VIEW in a new task. Both
     * paths set isCustomTabOpened so that onResume can report a cancel.
     */
    override fun redirectAuthWebview(url: String) {
        if (!url.contains("facebook.com") && !url.contains("google.com") && !url.contains("apple.com")) {
            val intent = Intent(this, WebAuthActivity::class.java)
            intent.putExtra("url", url)
            startActivity(intent)
        } else {
            oAuthManager.authorize(this, url, object : OAuthManager.CustomTabFallback {
                override fun openUri(activity: Activity, uri: String?) {
                    if(uri !== null) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            })
        }
        isCustomTabOpened = true
    }

    /**
     * Builds two JavaScript arguments: the error as a quoted string or the literal false, and the
     * search as a quoted, escaped string or null. For example, errorString "cancel" yields
     * resolveAuthResult('cancel', null), and "?a=x'y" becomes '?a=x\'y'.
     */
    fun handleAuthCallback(urlSearch: String?, errorString: String?) {
        Log.d(TAG, urlSearch ?: "")
        try {
            isCustomTabOpened = false
            val error = if (errorString != null) "'$errorString'" else false
            // Escape backslashes and quotes so the value stays inside the JS string literal
            val urlSearchStr = if (urlSearch != null) "'" + urlSearch.replace("\\", "\\\\").replace("'", "\\'") + "'" else null
            isSendingAuthResult = true
            // Posting to the view puts the evaluation on its UI thread, since the receiver and
            // onResume can call this method. isSendingAuthResult clears when the evaluation
            // callback runs.
            _webView.post {
                _webView.evaluateJavascript("window && window.resolveAuthResult($error, $urlSearchStr)") {
                    isSendingAuthResult = false
                }
            }
        } catch (e: RuntimeException) {
            isSendingAuthResult = false
            Log.e("handleAuthCallback", e.message ?: "Failed to execute script")
        }
    }

    /**
     * The URLs reach ImageViewerActivity under the extra key "image_urls".
     */
    override fun previewImages(imageUrls: ArrayList<String>) {
        val intent = Intent(this, ImageViewerActivity::class.java)
        intent.putStringArrayListExtra("image_urls", imageUrls)
        startActivity(intent)
    }

    /**
     * Expects {"command":"logEvent","name":…,"value":{…}}; other commands are ignored and parse
     * errors are tracked. org.json reads decimals as Double, so {"n":3,"x":1.5} puts n as an Int
     * but x as the string "1.5".
     */
    override fun analyticsEvent(eventStr: String) {
        try {
            val json = JSONObject(eventStr)
            val command = json.getString("command")
            when (command) {
                "logEvent" -> {
                    val eventName = json.getString("name")
                    val eventParams = json.optJSONObject("value") ?: JSONObject()
                    val eventBundle = Bundle().apply {
                        val keys = eventParams.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = eventParams[key]
                            when (value) {
                                is String -> putString(key, value)
                                is Boolean -> putBoolean(key, value)
                                is Int -> putInt(key, value)
                                is Float -> putFloat(key, value)
                                else -> putString(key, value.toString())
                            }
                        }
                    }
                    firebaseAnalytics.logEvent(
                        eventName,
                        eventBundle
                    )
                }

            }
        } catch (e: Exception) {
            Crashes.trackError(e)
        }
    }

    private suspend fun registerJob() {
        // Schedules off the main thread on every onCreate. Reusing jobId replaces any earlier job.
        withContext(Dispatchers.Default) {
            val jobScheduler =
                getSystemService(JOB_SCHEDULER_SERVICE) as JobScheduler
            // The fixed jobId makes each schedule replace the earlier job. The job runs every
            // 3,600,000 ms (1 hour) with a 10,000 ms linear backoff. Persisting it
            // across reboots needs the RECEIVE_BOOT_COMPLETED permission.
            val jobInfo = JobInfo.Builder(jobId, ComponentName(this@MainActivity, AppJobService::class.java))
                .setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_LINEAR)
                .setPersisted(true)
                .setPeriodic(60 * 60 * 1000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(false)
                .build()
            jobScheduler.schedule(jobInfo)
        }
    }

    /**
     * Does nothing unless an access token is stored, so shortcuts appear only after login.
     */
    private suspend fun createShortcuts() {
        //Check if user has logged in
        val token = LocalStorage.readFiles(LocalStorageKeys.ACCESS_TOKEN.key, this)
        if (token.isNullOrEmpty()) {
            return
        }

        //Use Coroutine Dispatchers Default
        withContext(Dispatchers.Default) {
            // Each intent carries the LAUNCHER_SHORTCUT action and a "shortcut" extra that
            // entryPoint turns into a route; for example, "room/list" becomes
            // "<entry>#/room/list".
            val shortcutInfoGenerator = ShortcutInfoGenerator(this@MainActivity)
            /**
             * create chats shortcut
             */
            shortcutInfoGenerator.createChatsShortcut(Intent(this@MainActivity, MainActivity::class.java).apply {
                putExtra("shortcut", "room/list");
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                action = LAUNCHER_SHORTCUT //This is needed
            })

            /**
             * create search shortcut
             */
            shortcutInfoGenerator.createSearchShortcut(Intent(this@MainActivity, MainActivity::class.java).apply {
                putExtra("shortcut", "search");
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                action = LAUNCHER_SHORTCUT //This is needed
            })
        }
    }

    /**
     * Reports whether POST_NOTIFICATIONS is currently granted. Unlike
     * requestNotificationPermission, it checks no API level.
     */
    fun checkNotificationPermission(): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            NotificationPermission
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * After the color is stored, the activity restarts with FLAG_ACTIVITY_CLEAR_TASK so onCreate
     * re-reads the theme. overridePendingTransition(0, 0) hides the swap.
     */
    override fun changeThemeColor(themeColor: ThemeColor) {
        ThemeManager.setThemeColor(themeColor)
        val restartIntent = Intent(this, MainActivity::class.java)
        restartIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION;
        startActivity(restartIntent)
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Runs on the UI thread because the bridge may call it from elsewhere. It deletes all
     * LocalStorage files as well as the WebView's cache, history and form data, then reloads only
     * when asked.
     */
    override fun clearWebviewCache(refresh: Boolean) {
        runOnUiThread {
            //Clear all file cache
            LocalStorage.deleteAllFiles()
            //Clear all the cache
            webView.clearCache(true)
            webView.clearHistory()
            //Clear form data
            webView.clearFormData()
            if(refresh){
                webView.reload()
            }
        }
    }

    /**
     * The review is attempted once per install. REVIEW_APP_ID is set when the launch flow
     * completes, and later calls answer "Already Requested" without contacting the review service.
     * Completion of the launch flow does not show whether a review was actually given.
     */
    override fun requestReviewApp(callback: String?) {
        val settings = SharedCacheUtil.instance()
        //Check is Review Flow if already called
        if (null == reviewManager) {
            //Create Review manager for in app review
            reviewManager = ReviewManagerFactory.create(this)
        }

        //If Review Flow already requested then call callback with already requested is true and message 'Already Requested'
        if(settings.getBoolean(SharedCacheKeys.REVIEW_APP_ID.key, false)) {
            //Call Callback
            handleReviewCallback(callback, this, true, "Already Requested")
            return
        }

        val requestReviewTask = reviewManager!!.requestReviewFlow()
        requestReviewTask.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // Launch intent
                val reviewInfo = task.result
                val flow = reviewManager?.launchReviewFlow(this, reviewInfo)
                flow?.addOnCompleteListener {
                    try {
                        //Save requested Review flow is already called. Always true if Call success
                        val editor = settings.edit()
                        editor.putBoolean(SharedCacheKeys.REVIEW_APP_ID.key, true)
                        editor.apply()
                        //Call Callback
                        handleReviewCallback(callback, this, false, null)
                    } catch (_: Exception){}
                }
            } else {
                // On failure, the page gets the numeric error code as a string, and the code and
                // message are tracked.
                val reviewErrorCode = (task.exception as ReviewException).errorCode
                //Call Callback
                handleReviewCallback(callback, this, true, reviewErrorCode.toString())
                Analytics.trackEvent(
                    EventName.AppLaunchReview.eventName,
                    //Tracking property failed issued message and reviewErrorCode
                    TrackingPropertyGenerator.generateReviewProperty(task.exception?.message ?: "", reviewErrorCode)
                )
            }
        }
    }

    /**
     * Calls window.<callback>(isFailed, "reason") on the UI thread; it does nothing when callback
     * is null. For example, callback "onReview" on a repeat request becomes window.onReview(true,
     * "Already Requested"). On success the reason renders as "null".
     */
    private fun handleReviewCallback(callback: String?, activity: MainActivity, isFailed: Boolean?, failedReason: String?) {
        callback?.let {
            activity.runOnUiThread { activity.webView.evaluateJavascript("window && window.$callback($isFailed, \"$failedReason\")", null) }
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * The intent action that routes launcher shortcuts through entryPoint. It also suppresses
         * notification handling in onCreate.
         */
        private const val LAUNCHER_SHORTCUT = "launch_from_shortcut"
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate and
         * onRestoreInstanceState.
         */
        const val IsActivityDestroyed = "isActivityDestroyed"
        const val KEY_CUSTOM_TAB_OPENED = "custom_tab_opened"

        private const val NotificationPermission = Manifest.permission.POST_NOTIFICATIONS
        const val unreadMsgUpdateChannelId = "UNREAD_MSG_UPDATE"
        const val remoteNotificationChannelId = "REMOTE_NOTIFICATION"
        /**
         * Held in the companion object, so one executor and its queue are shared by every instance
         * of the activity, including after recreation.
         */
        private val loadExecutor = Executors.newSingleThreadExecutor()
        const val userAgent = "Mozilla/5.0 (Linux; Android 11; AIGala) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36"
    }
}
