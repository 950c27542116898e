package jp.co.calnetro.aigala.cache

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's shared cache, which the page also reads and writes, and the deferred-deep-link
 * preferences, whose "deeplink" and "timestamp" an attribution SDK writes.
 */
object SharedCacheUtil {
    private const val SHARED_CACHE_NAME = "shared_cache"
    private const val DDL_PREFS_NAME = "ddl_prefs"

    private lateinit var sharedCache: SharedPreferences
    private var ddlPrefs: SharedPreferences? = null

    /**
     * Opens both preferences; MainApp calls it before any activity starts.
     */
    fun init(context: Context) {
        sharedCache = context.getSharedPreferences(SHARED_CACHE_NAME, Context.MODE_PRIVATE)
        ddlPrefs = context.getSharedPreferences(DDL_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * The shared cache; init must have run.
     */
    fun instance(): SharedPreferences = sharedCache

    /**
     * The deferred-deep-link preferences, null before init.
     */
    fun getDdlPrefs(): SharedPreferences? = ddlPrefs
}
