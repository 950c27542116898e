package jp.co.calnetro.aigala

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import jp.co.calnetro.aigala.cache.ImageCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the images whose URLs come in the "image_urls" extra, one below the other, loaded off the
 * main thread through the image cache. Its theme gives its enter and exit transitions.
 */
class ImageViewerActivity : AppCompatActivity() {

    private val imageCacheManager by lazy {
        ImageCacheManager(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer)
        val closeButton = findViewById<View>(R.id.posterOverlayDeleteButton)!!
        closeButton.setOnClickListener { finish() }

        val images = LinearLayout(this)
        images.orientation = LinearLayout.VERTICAL
        val scrollView = ScrollView(this)
        scrollView.addView(images)
        // Below the close button, which stays on top.
        (closeButton.parent as ViewGroup).addView(scrollView, 0)

        intent.getStringArrayListExtra("image_urls")?.forEach { url ->
            val imageView = ImageView(this)
            imageView.adjustViewBounds = true
            images.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            lifecycleScope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    imageCacheManager.imageResolve(url)?.data?.use { BitmapFactory.decodeStream(it) }
                }
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
