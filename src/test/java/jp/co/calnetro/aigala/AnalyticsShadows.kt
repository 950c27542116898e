package jp.co.calnetro.aigala

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Records the events that the app logs to Firebase Analytics, which drops them here, where
 * Google Play services are missing.
 */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (params ?: Bundle()))
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()

        fun named(name: String) = events.filter { it.first == name }.map { it.second }
    }
}

/**
 * Records the events that the app sends to App Center, which has no server here.
 */
@Implements(Analytics::class)
class ShadowAppCenterAnalytics {
    companion object {
        val events = mutableListOf<Pair<String, Map<String, String>>>()

        fun named(name: String) = events.filter { it.first == name }.map { it.second }

        @Implementation
        @JvmStatic
        fun trackEvent(name: String, properties: Map<String, String>?) {
            events.add(name to properties.orEmpty())
        }

        /** EventProperties keeps its values to App Center: only the name is recorded. */
        @Implementation
        @JvmStatic
        fun trackEvent(name: String, @Suppress("UNUSED_PARAMETER") properties: EventProperties?) {
            events.add(name to emptyMap())
        }
    }
}
