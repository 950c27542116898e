package jp.co.calnetro.aigala.tracking

/**
 * The events sent to App Center; eventName is the name it records.
 */
enum class EventName(val eventName: String) {
    FCMRetrieveToken("FCMRetrieveToken"),
    AppLaunchReview("AppLaunchReview"),
    AppWebviewLoadDuration("AppWebviewLoadDuration"),
    UserOpenedNotification("UserOpenedNotification"),
    UserReceivedNotification("UserReceivedNotification"),
    BillingError("BillingError"),
    UserPurchasingSKUs("UserPurchasingSKUs"),
    UserCompletePayment("UserCompletePayment"),
}
