package jp.co.calnetro.aigala

/**
 * The files that LocalStorage keeps in the app's files folder; key is the file name.
 * LocalStorage.deleteAllFiles removes exactly these files.
 */
enum class LocalStorageKeys(val key: String) {
    APP_INSTALL_REFERER("app_install_referer"),
    DEVICE_TOKEN("device_token"),
    CALNETRO_ID("calnetro_id"),
    ACCESS_TOKEN("access_token"),
    APP_KEYS("app_keys"),
    APP_STARTUP_VAULT("app_startup_vault"),
    ORIGINAL_UA("original_ua"),
    USER_CONNECT_CHANEL("user_connect_chanel"),
    APP_DEEP_LINK("app_deep_link"),
}
