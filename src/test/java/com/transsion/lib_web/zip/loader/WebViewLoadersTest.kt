/*
 * Tests the loaders and WebViewLoaderManager on files laid out by unpack(), which names a folder
 * through getLocalFile for pageUrl and a zipMd5 and dates it, so a test picks which version is
 * newest. Only the Glide test uses a server; requests go in as URLs with empty header maps and
 * answers are read back as text.
 */
package com.transsion.lib_web.zip.loader

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.transsion.lib_web.zip.WebViewCacheDownloader
import com.transsion.lib_web.zip.db.WebViewCacheConfigData
import java.io.File
import java.util.concurrent.Executors
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebViewLoadersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pageUrl = "https://h5.example.com/activity/index.html"

    /** Lays out a page's zip as a sync unpacks it. */
    private fun unpack(zipMd5: String, lastModified: Long, vararg files: String) {
        val folder = WebViewCacheDownloader.getLocalFile(app, WebViewCacheConfigData("activity", null, zipMd5, pageUrl))!!
        // Each file holds its path and the zipMd5, like "index.html v2", so a response shows which
        // version answered.
        files.forEach { File(folder, it).apply { parentFile!!.mkdirs() }.writeText("$it $zipMd5") }
        // v2, dated 2,000,000 ms, is later than v1 at 1,000,000 ms.
        folder.setLastModified(lastModified)
    }

    @Test
    fun fileCacheLoaderServesTheNewestUnpackedZip() {
        unpack("v1", 1_000_000, "index.html")
        unpack("v2", 2_000_000, "index.html", "static/js/app.js")
        val loader = WebViewFileCacheLoader(app, pageUrl)

        // The ?from=app query does not stop the page from matching, and v2, the later folder,
        // answers.
        val index = loader.interceptRequest("$pageUrl?from=app", hashMapOf())
        assertEquals("index.html v2", text(index))
        assertEquals("text/html", index!!.mimeType)
        assertTrue(loader.userCache)
        assertEquals("v2", loader.zipMD5)
        assertEquals("static/js/app.js v2", text(loader.interceptRequest("https://cdn.example.com/js/app.js", hashMapOf())))
        assertNull(loader.interceptRequest("https://h5.example.com/activity/missing.js", hashMapOf()))

        // A page with no unpacked folder gives null and leaves userCache false.
        val other = WebViewFileCacheLoader(app, "https://h5.example.com/other/index.html")
        assertNull(other.interceptRequest("https://h5.example.com/other/index.html", hashMapOf()))
        assertFalse(other.userCache)

        loader.clearCache()
        assertFalse(loader.getCachePath().exists())
    }

    @Test
    fun glideLoaderServesImagesOnly() {
        val image = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody(Buffer().write(image)))
        server.start()
        val loader = WebViewGlideLoader(app)
        // A WebView asks shouldInterceptRequest off the main thread, and Glide's get() needs that.
        val background = Executors.newSingleThreadExecutor()
        val response = background.submit<WebResourceResponse?> {
            loader.interceptRequest(server.url("/img/logo.png").toString(), hashMapOf())
        }.get()
        assertEquals("image/png", response!!.mimeType)
        assertArrayEquals(image, response.data.readBytes())
        // A .css URL gets null without a request, so requestCount stays 1.
        assertNull(background.submit<WebResourceResponse?> {
            loader.interceptRequest(server.url("/style.css").toString(), hashMapOf())
        }.get())
        assertEquals(1, server.requestCount)
        background.shutdown()
        server.shutdown()
    }

    @Test
    fun managerAsksLoadersInOrderAndHandsOnHeaders() {
        unpack("v2", 2_000_000, "index.html")
        val asked = mutableListOf<Map<String, String?>>()
        // Declines every request but records the headers it is handed, so the manager's map can be
        // checked.
        val recorder = object : WebViewLoader {
            override fun interceptRequest(request: WebResourceRequest?): WebResourceResponse? = null
            override fun interceptRequest(url: String?, headers: MutableMap<String, String?>): WebResourceResponse? {
                asked += HashMap(headers)
                return null
            }
            override fun getCachePath(): File? = null
            override fun clearCache() {}
        }
        val manager = WebViewLoaderManager(app, listOf(WebViewFileCacheLoader(app, pageUrl), recorder))
        // No loader has answered yet, so there is no cache use or zip md5 to report.
        assertFalse(manager.isUserCache())
        assertNull(manager.getZipMd5())

        // Referer and Origin are built from this loaded URL, port 8443 included.
        manager.loadUrl("https://h5.example.com:8443/activity/index.html", "UA-1")
        assertEquals("index.html v2", text(manager.interceptRequest(pageUrl)))
        // The file loader answered, so the recorder after it was never asked.
        assertTrue(asked.isEmpty())
        assertTrue(manager.isUserCache())
        assertEquals("v2", manager.getZipMd5())

        // No file serves /api/data, so it falls through to the recorder with the headers from
        // loadUrl.
        assertNull(manager.interceptRequest("https://h5.example.com/api/data"))
        assertEquals(
            mapOf(
                "Referer" to "https://h5.example.com:8443/activity/index.html",
                "Origin" to "https://h5.example.com:8443",
                "User-Agent" to "UA-1"
            ),
            asked.single()
        )
    }

    @Test
    fun everyLoadUrlFormRecordsTheHeaders() {
        val manager = WebViewLoaderManager(app, emptyList())
        assertEquals(emptyMap<String, String?>(), manager.buildHeaders())
        val webView = WebView(app).apply { settings.userAgentString = "UA-web" }

        // The WebView forms take User-Agent from the view's settings, the string forms from their
        // argument.
        manager.loadUrl(webView, "https://a.example.com/a.html")
        assertEquals(headers("https://a.example.com/a.html", "https://a.example.com", "UA-web"), manager.buildHeaders())
        // Extra headers passed in are not among the recorded ones, and the port stays in Origin.
        manager.loadUrl(webView, "http://b.example.com:8080/b.html", mapOf("X-Id" to "1"))
        assertEquals(headers("http://b.example.com:8080/b.html", "http://b.example.com:8080", "UA-web"), manager.buildHeaders())
        // A null header map works like none.
        manager.loadUrl(webView, "https://d.example.com/d.html", null)
        assertEquals(headers("https://d.example.com/d.html", "https://d.example.com", "UA-web"), manager.buildHeaders())
        manager.loadUrl("https://c.example.com/c.html", null, "UA-c")
        assertEquals(headers("https://c.example.com/c.html", "https://c.example.com", "UA-c"), manager.buildHeaders())
        // An unparsable URL leaves the previous headers in place.
        manager.loadUrl("not a url", "UA-d")
        assertEquals(headers("https://c.example.com/c.html", "https://c.example.com", "UA-c"), manager.buildHeaders())
    }

    private fun headers(referer: String, origin: String, userAgent: String) =
        mapOf("Referer" to referer, "Origin" to origin, "User-Agent" to userAgent)

    private fun text(response: WebResourceResponse?) = response!!.data.reader().readText()
}
