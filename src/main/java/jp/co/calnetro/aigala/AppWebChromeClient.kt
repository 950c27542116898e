/*
 * Serves file-upload requests from the WebView for MainActivity. onShowFileChooser turns the
 * page's accept types and capture flag into an intent. It launches that intent at once when every
 * required permission is granted. Otherwise it requests the missing permissions and stores the
 * intent and callback on the activity. When capture is enabled, createIntent wraps a file picker
 * in a chooser that also offers photo and video capture. Each capture writes to a new file exposed
 * through a FileProvider, and its path is recorded in activity.photoFilePath or videoFilePath. The
 * set of required permissions is fixed at construction from the SDK level.
 */
package jp.co.calnetro.aigala

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.microsoft.appcenter.crashes.Crashes

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    /**
     * SDK 33 and later need camera plus READ_MEDIA_IMAGES. SDK 29 and earlier need camera plus
     * legacy storage read and write. SDK 30 to 32 need the camera only.
     */
    private val permissions: ArrayList<String>

    init {
        permissions = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
                arrayListOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                )
            }

            Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q -> {
                arrayListOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
            }

            else -> {
                arrayListOf(
                    Manifest.permission.CAMERA,
                )
            }
        }
    }

    /**
     * Returning true tells the WebView that the app takes the request and will answer through
     * filePathCallback, which is kept on the activity in both branches.
     */
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        val intent = createIntent(fileChooserParams)
        if (checkPermission()) {
            activity.filePathCallback = filePathCallback
            activity.getUploaderFileResult.launch(intent)
        } else {
            accessFilePermission()
            activity.fileChooserIntent = intent
            activity.filePathCallback = filePathCallback
        }
        return true
    }

    private fun createIntent(fileChooserParams: FileChooserParams?): Intent {
        var acceptImages = false
        var acceptVideos = false
        var capture: Boolean = true
        var mimeType = "*/*"

        if (fileChooserParams != null) {
            capture = fileChooserParams.isCaptureEnabled
            acceptImages = fileChooserParams.acceptTypes?.size == 0
            acceptVideos = acceptImages
            outer@ for (acceptType in fileChooserParams.acceptTypes) {
                val types: List<String> = acceptType.split(Regex(", ?+"))
                for (type in types) {
                    when (type) {
                        "*/*" -> {
                            acceptImages = true
                            acceptVideos = true
                            break@outer
                        }

                        "image/*" -> {
                            acceptImages = true
                            break
                        }

                        "video/*" -> {
                            acceptVideos = true
                            break
                        }
                    }
                }
            }
        }

        val intent: Intent
        // Mixed image and video stays "*/*"
        if (!(acceptImages && acceptVideos)) {
            if (acceptImages) {
                // image
                mimeType = "image/*"
            } else if (acceptVideos) {
                // video
                mimeType = "video/*"
            }
        }

        // Without capture, the plain openable picker is returned, and no camera intent or file is
        // created.
        if (!capture) {
            intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
            }
        } else {
            var takePictureIntent: Intent? = null
            if (acceptImages) {
                takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                    var imageFile: File? = null
                    try {
                        imageFile = createImage()
                        takePictureIntent.putExtra("PhotoPath", activity.photoFilePath)
                    } catch (ex: IOException) {
                        Crashes.trackError(ex)
                    }
                    // If the photo file could not be created, the photo option is dropped, so the
                    // camera is never offered without a destination.
                    if (imageFile != null) {
                        // The stored path carries a "file:" prefix, while the camera receives a
                        // content URI from the provider with authority packageName + ".provider".
                        activity.photoFilePath = "file:" + imageFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".provider",
                                imageFile,
                            ),
                        )
                    } else {
                        takePictureIntent = null
                    }
                }
            }

            var takeVideoIntent: Intent? = null
            if (acceptVideos) {
                takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                if (takeVideoIntent.resolveActivity(activity.packageManager) != null) {
                    // Follows the photo branch: a creation failure is reported and removes the
                    // video option.
                    val videoFile: File? = try {
                        createVideo()
                    } catch (ex: IOException) {
                        Crashes.trackError(ex)
                        null
                    }
                    if (videoFile != null) {
                        activity.videoFilePath = "file:" + videoFile.absolutePath
                        takeVideoIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".provider",
                                videoFile,
                            ),
                        )
                    } else {
                        takeVideoIntent = null
                    }
                }
            }

            val takeFileIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = mimeType
            }

            // The chooser shows the picker as its main intent and lists the capture intents beside
            // it. The array is empty when neither capture intent survived.
            val contentSelectionIntent = Intent(Intent.ACTION_CHOOSER).apply {
                putExtra(Intent.EXTRA_INTENT, takeFileIntent)
                putExtra(
                    Intent.EXTRA_TITLE, activity.getString(R.string.file_chooser)
                )
                putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, if (takePictureIntent != null && takeVideoIntent != null)
                        arrayOf(takePictureIntent, takeVideoIntent)
                    else if (takePictureIntent != null) arrayOf(takePictureIntent) else if (takeVideoIntent != null) arrayOf(
                        takeVideoIntent,
                    ) else arrayOf<Intent>(),
                )
            }

            intent = contentSelectionIntent
        }

        return intent
    }

    /**
     * Returns true only when every listed permission is granted, stopping at the first one that is
     * missing.
     */
    private fun checkPermission(): Boolean {
        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    permission,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    // Request the camera and storage permissions
    // that the user has not granted yet
    private fun accessFilePermission() {
        // Only permissions not yet granted are requested. If all are granted, nothing is launched.
        val listPermissionsNeeded = ArrayList<String>()

        for (permission in permissions) {
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    permission,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                listPermissionsNeeded.add(permission)
            }
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            activity.requestMultiplePermissions.launch(listPermissionsNeeded.toTypedArray())
        }
    }

    /**
     * Creates the photo file in the app's external Pictures directory. createTempFile inserts
     * generated characters between the prefix and ".jpg", so two calls never return the same file.
     * If the directory is null, Java's default temp directory is used.
     */
    @Throws(IOException::class)
    private fun createImage(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat(
            "MMDD_mm_ss",
            Locale.JAPAN,
        ).format(Date())
        val imageFileName = "file_" + timeStamp + "_"
        val storageDir = activity.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES,
        )
        return File.createTempFile(
            imageFileName,
            ".jpg",
            storageDir,
        )
    }

    /**
     * Creates the video file the same way, also under the Pictures directory, but with a ".3gp"
     * suffix.
     */
    @Throws(IOException::class)
    private fun createVideo(): File {
        // Create a video file name
        val timeStamp = SimpleDateFormat(
            "MMDD_mm_ss",
            Locale.JAPAN,
        ).format(Date())
        val videoFileName = "file_" + timeStamp + "_"
        val storageDir = activity.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES,
        )
        return File.createTempFile(
            videoFileName,
            ".3gp",
            storageDir,
        )
    }
}
