/*
 * Tests the app's image handling. The WebViewClient intercepts the custom image scheme, and
 * ImageCacheManager keeps the downloaded images as files in the image_cache folder under cacheDir.
 * The tests also cover clearing that cache, the viewer that requestPreviewImages starts, and the
 * share and screenshot calls. Every image is served by imageServer, a MockWebServer that answers
 * .png paths with the launcher icon's bytes and anything else with 404. The HTTPS test makes
 * HttpsURLConnection trust a generated localhost certificate and serves through it, since images
 * of the custom scheme are fetched over HTTPS.
 */
package jp.co.calnetro.aigala

import android.content.Intent
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import jp.co.calnetro.aigala.AppHarness.awaitMain
import jp.co.calnetro.aigala.AppHarness.launch
import jp.co.calnetro.aigala.AppHarness.page
import jp.co.calnetro.aigala.AppHarness.request
import jp.co.calnetro.aigala.cache.ImageCacheManager
import java.io.File
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageTest {
    /**
     * The path is relative, so the test must run from the module directory.
     */
    private val png = File("src/main/res/mipmap/ic_launcher.png").readBytes()

    /** Answers .png paths with the image and anything else with 404. */
    private fun imageServer() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path.substringBefore('?').endsWith(".png")) MockResponse().setBody(Buffer().write(png))
                else MockResponse().setResponseCode(404)
        }
    }

    /**
     * The !! fails the test if the cache folder was never created.
     */
    private fun cacheFiles(activity: MainActivity) = File(activity.cacheDir, "image_cache").list()!!.toList()

    @Test
    fun aigalaimageRequestsAreDownloadedOnceOverHttpsAndServedFromTheCache() {
        val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // Sets the process-wide default, so the app's HTTPS connections accept the mock server's
        // self-signed localhost certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(localhost.certificate()).build().sslSocketFactory()
        )
        val activity = launch().get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        imageServer().use { server ->
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false)
            server.start()
            val image = "aigalaimage://localhost:${server.port}/a.png"
            // Two intercepts of the same URL make one download; the second answer comes from the
            // cache.
            repeat(2) {
                val response = client.shouldInterceptRequest(webView, request(image))!!
                assertEquals("image/png", response.mimeType)
                assertArrayEquals(png, response.data.readBytes())
            }
            assertEquals(1, server.requestCount)
            // A 404 download gives null, so the WebView gets no response.
            assertNull(client.shouldInterceptRequest(webView, request("aigalaimage://localhost:${server.port}/gone")))
            // An https URL with fromCache=1 is intercepted too and fetched with its query kept;
            // the first two recorded requests are skipped to reach it.
            assertNotNull(client.shouldInterceptRequest(webView, request("https://localhost:${server.port}/b.png?fromCache=1")))
            repeat(2) { server.takeRequest() }
            assertEquals("/b.png?fromCache=1", server.takeRequest().path)
        }
    }

    @Test
    fun requestClearCacheEmptiesTheCacheFolder() {
        val activity = launch().get()
        imageServer().use { server ->
            assertNotNull(activity.imageCacheManager.imageResolve(server.url("/a.png").toString()))
        }
        assertEquals(1, cacheFiles(activity).size)
        page(activity).requestClearCache()
        assertTrue(cacheFiles(activity).isEmpty())
    }

    @Test
    fun eachUrlHasItsOwnCacheFileAndAFailedDownloadLeavesNone() {
        val activity = launch().get()
        // A second manager writes to the same folder that cacheFiles lists.
        val cache = ImageCacheManager(activity)
        imageServer().use { server ->
            assertNotNull(cache.imageResolve(server.url("/a.png").toString()))
            assertNotNull(cache.imageResolve(server.url("/a.png?size=2").toString()))
            assertNull(cache.imageResolve(server.url("/missing").toString()))
        }
        assertEquals(2, cacheFiles(activity).size)
    }

    @Test
    fun previewOpensTheViewerWithTheHttpImagesWhichShowsThem() {
        val main = launch().get()
        // The comma-separated list keeps its http and https URLs in order and drops the ftp one.
        page(main).requestPreviewImages("https://h/1.png,ftp://h/2.png,http://h/3.png")
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, opened.component!!.className)
        assertEquals(listOf("https://h/1.png", "http://h/3.png"), opened.getStringArrayListExtra("image_urls"))

        imageServer().use { server ->
            val urls = arrayListOf(server.url("/1.png").toString(), server.url("/3.png").toString())
            val viewer = Robolectric.buildActivity(ImageViewerActivity::class.java, Intent(opened).putStringArrayListExtra("image_urls", urls)).setup().get()
            val close = viewer.findViewById<Button>(R.id.posterOverlayDeleteButton)!!
            // The first child of the close button's parent is a ScrollView, and it holds a
            // LinearLayout with one ImageView per URL.
            val images = ((close.parent as ViewGroup).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout
            assertEquals(2, images.childCount)
            // Images load asynchronously; the test waits until every view has a drawable.
            awaitMain { (0 until images.childCount).all { (images.getChildAt(it) as ImageView).drawable != null } }
            close.performClick()
            assertTrue(viewer.isFinishing)
        }
    }

    @Test
    fun shareAndScreenshotAnswerThePage() {
        val main = launch().get()
        // The JSON's title becomes EXTRA_TEXT and its subject becomes EXTRA_SUBJECT of a send
        // intent, wrapped in a chooser.
        page(main).shareContentToOtherPlatform("""{"title":"t","subject":"s"}""")
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("s", send.getStringExtra(Intent.EXTRA_SUBJECT))

        // The screenshot comes back as Base64 PNG data of the whole decor view, at its full width
        // and height.
        val png = Base64.decode(page(main).requestScreenShot()!!, Base64.DEFAULT)
        val screenshot = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(main.window.decorView.width, screenshot.width)
        assertEquals(main.window.decorView.height, screenshot.height)
    }
}
