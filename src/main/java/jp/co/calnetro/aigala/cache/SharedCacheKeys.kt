package jp.co.calnetro.aigala.cache

/**
 * The app's own entries in the shared cache; key is the preference key.
 */
enum class SharedCacheKeys(val key: String) {
    APP_THEME_COLOR_ID("app_theme_color_id"),
    INSTALL_REFERRER_ID("install_referrer_id"),
    REVIEW_APP_ID("review_app_id"),
}
