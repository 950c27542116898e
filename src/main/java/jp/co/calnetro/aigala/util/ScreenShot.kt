package jp.co.calnetro.aigala.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import android.view.Window
import com.microsoft.appcenter.crashes.Crashes
import java.io.ByteArrayOutputStream

/**
 * Screenshots of the app's window.
 */
object ScreenShot {
    /**
     * The current content of [window] as a PNG, in Base64 text for the page; null on failure.
     */
    fun takeScreenShot(window: Window): String? {
        return try {
            val view = window.decorView.rootView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
            Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Crashes.trackError(e)
            null
        }
    }
}
