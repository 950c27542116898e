package jp.co.calnetro.aigala

/**
 * The app's theme. The names are what the page sends to registerSystemTheme and gets from
 * requestSystemTheme; ThemeManager stores the ordinal.
 */
enum class ThemeColor {
    SYSTEM,
    LIGHT,
    DARK,
}
