/*
 * Sets up app-wide services when the process starts and registers itself for activity lifecycle
 * callbacks. Only the stop and destroy callbacks act: each logs a "leave_app_page" Firebase event
 * with the URL that MainActivity's web view is showing. AppContext and the shared cache are set up
 * synchronously, before any activity runs, so code such as ThemeManager can read the cache right
 * away.
 */
package jp.co.calnetro.aigala

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import jp.co.calnetro.aigala.cache.SharedCacheUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The subclass of Application
 */
class MainApp : Application(), Application.ActivityLifecycleCallbacks {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)
        initServices()
    }

    private fun initServices() {
        // App Context
        AppContext.onCreateApplication(applicationContext)
        // Shared Cache Eager Initialize
        SharedCacheUtil.init(applicationContext)
        // App Center
        GlobalScope.launch(Dispatchers.Default) {
            AppCenter.start(
                this@MainApp, getString(R.string.app_center_secret),
                Analytics::class.java, Crashes::class.java
            )
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is MainActivity) {
            // The event is logged only when the URL is non-null, so nothing is sent if no page has
            // loaded yet.
            activity.webView.url?.let { url ->
                activity.firebaseAnalytics.logEvent("leave_app_page",
                    Bundle().apply { putString("url", url) })
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            // Stopping and destroying log separately, so one activity that is stopped and then
            // destroyed sends two events.
            activity.webView.url?.let { url ->
                activity.firebaseAnalytics.logEvent("leave_app_page",
                    Bundle().apply { putString("url", url) })
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    companion object {
        private const val TAG = "MainApp"
    }
}
