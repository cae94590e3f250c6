/*
 * Runs the library end to end against a live config server: it starts a sync, polls the stored
 * lastUpdateTime until one arrives, then builds a loader chain for a demo page and feeds it four
 * URLs on a worker thread, printing each response's MIME type and size.
 */
package com.transsion.lib_web.example

import android.webkit.WebResourceResponse
import com.blankj.utilcode.util.Utils
import com.tn.lib.net.env.Host
import com.transsion.lib_web.zip.WebResManager
import com.transsion.lib_web.zip.loader.WebViewFileCacheLoader
import com.transsion.lib_web.zip.loader.WebViewGlideLoader
import com.transsion.lib_web.zip.loader.WebViewLoaderManager
import com.transsion.lib_web.zip.loader.WebViewOkhttpLoader
import java.util.concurrent.Executors
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example: an app's part, with Robolectric as the Android host. It syncs with the config server that
 * the lib_web.host setting names, then hands requests to the loaders as a WebViewClient's
 * shouldInterceptRequest would. It is not part of the test run: the README gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class LibWebExample {

    @Test
    fun run() {
        // The app's start-up.
        val app = RuntimeEnvironment.getApplication()
        Utils.init(app)
        WebResManager.init()
        WebResManager.getWebResConfig()
        // Waits at most 30 seconds; while no time is stored the loop keeps sleeping, and past the
        // deadline it fails naming the host.
        val end = System.currentTimeMillis() + 30_000
        while (WebResManager.mmkv.getString("lastUpdateTime", "").isNullOrEmpty()) {
            check(System.currentTimeMillis() < end) { "no config came from ${Host.host}" }
            Thread.sleep(100)
        }

        // A page's WebView.
        val pageUrl = Host.host + "h5/demo/index.html"
        // The manager asks the loaders in this order, so an unpacked zip answers before Glide and
        // Glide before the network.
        val manager = WebViewLoaderManager(
            app, listOf(WebViewFileCacheLoader(app, pageUrl), WebViewGlideLoader(app), WebViewOkhttpLoader(app))
        )
        // Records the page URL and user agent that later requests carry as Referer, Origin and
        // User-Agent.
        manager.loadUrl(pageUrl, "lib_web example")
        val webViewThread = Executors.newSingleThreadExecutor()
        for (url in listOf(pageUrl, Host.host + "h5/demo/demo.js", Host.host + "h5/logo.png", Host.host + "h5/style.css")) {
            val response = webViewThread.submit<WebResourceResponse?> { manager.interceptRequest(url) }.get()
            println("$url -> ${response?.mimeType}, ${response?.data?.readBytes()?.size} bytes")
        }
        webViewThread.shutdown()
        println("isUserCache = ${manager.isUserCache()}, zipMd5 = ${manager.getZipMd5()}")
    }
}
