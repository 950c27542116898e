package jp.co.calnetro.aigala.util

import android.app.Activity
import android.content.Intent
import jp.co.calnetro.aigala.R

/**
 * The system share sheet.
 */
object SharingChooser {
    /**
     * Opens the share chooser for the plain [text], with [subject] when given.
     */
    fun openSharingChooser(activity: Activity, text: String, subject: String?) {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
            subject?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
        }
        activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.sharing_chooser_subject)))
    }
}
