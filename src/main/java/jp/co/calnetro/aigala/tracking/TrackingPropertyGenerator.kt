package jp.co.calnetro.aigala.tracking

/**
 * The properties that App Center's Analytics.trackEvent takes with each event, one entry per
 * argument.
 */
object TrackingPropertyGenerator {
    /**
     * A failed FCM token fetch, with its message.
     */
    fun generateFCMProperty(message: String) = mapOf("message" to message)

    /**
     * A failed in-app review flow, with its message and error code.
     */
    fun generateReviewProperty(message: String, errorCode: Int) =
        mapOf("message" to message, "errorCode" to errorCode.toString())

    /**
     * The time an app page took to load.
     */
    fun generateLaunchProperty(durationMillis: Long) = mapOf("durationMillis" to durationMillis.toString())

    /**
     * A push notification, by its id and type.
     */
    fun generateNotificationProperty(notificationId: String, type: String) =
        mapOf("notificationId" to notificationId, "type" to type)
}
