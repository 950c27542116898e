package jp.co.calnetro.aigala

/**
 * The native calls that WebAppInterface hands on to MainActivity.
 */
interface MainInterface {
    /**
     * Opens the sign-in page [url] in the app or in a Custom Tab.
     */
    fun redirectAuthWebview(url: String)

    /**
     * Shows the images at [imageUrls] in ImageViewerActivity.
     */
    fun previewImages(imageUrls: ArrayList<String>)

    /**
     * Logs the page's analytics event, given as JSON in [eventStr].
     */
    fun analyticsEvent(eventStr: String)

    /**
     * Asks for the notification permission when it is not granted.
     */
    fun requestNotificationPermission()

    /**
     * Stores [themeColor] and applies it.
     */
    fun changeThemeColor(themeColor: ThemeColor)

    /**
     * Clears the local files and the WebView's cache, history and form data; reloads when [refresh].
     */
    fun clearWebviewCache(refresh: Boolean)

    /**
     * Runs the in-app review flow and calls the page's [callback] with its result.
     */
    fun requestReviewApp(callback: String?)
}
