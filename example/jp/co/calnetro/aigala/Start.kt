package jp.co.calnetro.aigala

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches the app under Robolectric as Android would, with the settings of
 * src/test/res, and prints what its WebView loaded and the last script it was sent.
 *
 *     mvn -q test -Dtest=Start                             the launcher intent
 *     mvn -q test -Dtest=Start -Dintent=aigala://room/5     a deep link
 *     mvn -q test -Dtest=Start -Dintent=shortcut:search     a launcher shortcut (or shortcut:room/list)
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val given = System.getProperty("intent").orEmpty()
        val intent = when {
            given.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            given.startsWith("shortcut:") -> Intent("launch_from_shortcut").putExtra("shortcut", given.removePrefix("shortcut:"))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(given))
        }
        val activity = AppHarness.launch(intent).get()
        println("Loaded: ${AppHarness.loadedUrl(activity)}")
        println("Last script: ${AppHarness.lastScript(activity)}")
    }
}
