package jp.co.calnetro.aigala

/**
 * The keys of a push message's data that identify it; key is the data key.
 */
enum class NotificationKeys(val key: String) {
    NotificationId("notificationId"),
    Type("type"),
}
