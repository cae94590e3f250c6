/*
 * Tests WebViewOkhttpLoader against a MockWebServer, counting requests to show which URLs it
 * fetches and which it serves from its disk cache once the network is gone.
 */
package com.transsion.lib_web.zip.loader

import android.net.ConnectivityManager
import com.blankj.utilcode.util.Utils
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewOkhttpLoaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var loader: WebViewOkhttpLoader

    @Before
    fun setUp() {
        Utils.init(app)
        server.start()
        loader = WebViewOkhttpLoader(app)
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun staticFileIsServedOfflineFromTheDiskCache() {
        // The server forbids caching with no-store, but the interceptor replaces Cache-Control for
        // a .js file, so it is still stored.
        server.enqueue(MockResponse().setBody("var a = 1;").addHeader("Cache-Control", "no-store"))
        val url = server.url("/static/app.js?v=2").toString()
        assertEquals("var a = 1;", body(loader.interceptRequest(url, hashMapOf())))

        goOffline()
        // With no active network the loader answers from its cache, and the request count stays at
        // one.
        val cached = loader.interceptRequest(url, hashMapOf())
        assertEquals("var a = 1;", body(cached))
        assertEquals(1, server.requestCount)
        // An uncached file offline gives null and still no request.
        assertNull(loader.interceptRequest(server.url("/static/other.js").toString(), hashMapOf()))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun onlyCacheableStaticFilesAreFetched() {
        server.enqueue(MockResponse().setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setBody("<html></html>"))
        assertEquals("{\"a\":1}", body(loader.interceptRequest(server.url("/data.json").toString(), hashMapOf())))

        assertEquals("<html></html>", body(loader.interceptRequest(server.url("/page.html").toString(), hashMapOf())))
        // The first recorded request is data.json's; the second, page.html's, reached the server
        // without the marker header.
        server.takeRequest()
        assertNull(server.takeRequest().getHeader("WebResourceInterceptor-Key-Cache"))

        // Media, a URL with no extension and .swf all give null without a request, though swf is
        // in CacheExtensionConfig's default set.
        for (url in listOf(server.url("/movie.mp4"), server.url("/api/list"), server.url("/old.swf"))) {
            assertNull(loader.interceptRequest(url.toString(), hashMapOf()))
        }
        assertNull(loader.interceptRequest("file:///android_asset/app.js", hashMapOf()))
        // Only data.json and page.html reached the server.
        assertEquals(2, server.requestCount)
    }

    private fun goOffline() =
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    private fun body(response: android.webkit.WebResourceResponse?) = response!!.data.reader().readText()
}
