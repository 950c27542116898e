/*
 * Saves the user's theme choice as a ThemeColor ordinal in the shared cache and works out whether
 * dark colors apply. The SYSTEM choice follows the device's night mode.
 */
package jp.co.calnetro.aigala

import android.content.Context
import android.content.res.Configuration
import jp.co.calnetro.aigala.cache.SharedCacheKeys
import jp.co.calnetro.aigala.cache.SharedCacheUtil

object ThemeManager {

    fun getThemeColor() = try {
        // A missing key reads as SYSTEM.ordinal. A stored value outside values() throws
        // ArrayIndexOutOfBoundsException, which the catch turns into SYSTEM.
        ThemeColor.values()[SharedCacheUtil.instance().getInt(
            SharedCacheKeys.APP_THEME_COLOR_ID.key,
            ThemeColor.SYSTEM.ordinal
        )]
    } catch (e: RuntimeException) {
        ThemeColor.SYSTEM
    }

    fun setThemeColor(themeColor: ThemeColor) = SharedCacheUtil.instance().edit().run {
        // Because the ordinal is stored, reordering ThemeColor entries changes what saved values
        // mean.
        putInt(SharedCacheKeys.APP_THEME_COLOR_ID.key, themeColor.ordinal)
        apply()
    }

    /**
     * Whether the dark theme applies; SYSTEM follows the device's night mode.
     */
    fun getIsDarkTheme(context: Context) = when (getThemeColor()) {
        ThemeColor.DARK -> true
        ThemeColor.LIGHT -> false
        ThemeColor.SYSTEM -> context.isDarkTheme()
    }

    /**
     * Whether the current configuration is in night mode.
     */
    private fun Context.isDarkTheme(): Boolean {
        // Masks uiMode down to the night bits, so UI_MODE_NIGHT_YES gives true, while NO or
        // UNDEFINED gives false.
        return resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

}
