package jp.co.calnetro.aigala

import android.content.Context

class AppContext private constructor(private val context: Context) {
    companion object {
        private var backing: AppContext? = null

        fun onCreateApplication(applicationContext: Context) {
            backing = AppContext(applicationContext)
        }

        /**
         * Throws until onCreateApplication has run, so that call must come first at application
         * start.
         */
        val instance get() = backing ?: throw RuntimeException("AppContext should be initialized!")
    }

    // Always reads the context of the instance registered at application start
    val applicationContext: Context?
        get() = backing?.context
}
