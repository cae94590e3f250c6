/*
 * Fetches cacheable web resources through its own OkHttp client, which has a 100 MB disk cache
 * under the app cache directory. A URL passes only if it starts with "http" and has a non-media
 * extension that the extension config allows. HTML requests get a cache tag header for the network
 * interceptor, and the cache is forced when the device is offline. The response body, status,
 * reason and headers are copied into the WebView response.
 */
package com.transsion.lib_web.zip.loader

import android.content.Context
import android.text.TextUtils
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.blankj.utilcode.util.NetworkUtils
import com.tn.lib.logger.Logger
import com.transsion.lib_web.zip.utils.MimeTypeMapUtils
import com.transsion.lib_web.zip.utils.NetUtils
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Http url 拦截 - 通过OkHttp
 */
class WebViewOkhttpLoader(val context: Context) : WebViewLoader {
//<editor-fold desc="OkHttp OkHttpClient">
    private val mReadTimeout = 30L
    private val mConnectTimeout = 30L
    private val mHttpClient: OkHttpClient
    private val mCacheFile: File
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes.
     */
    private val mCacheSize = 100L * 1024L * 1024L

    init {
        mCacheFile = File(context.cacheDir, "web_okhttp")
        val cache = Cache(mCacheFile, mCacheSize)

        val builder = OkHttpClient.Builder()
            .cache(cache)
            .connectTimeout(mConnectTimeout, TimeUnit.SECONDS)
            .readTimeout(mReadTimeout, TimeUnit.SECONDS)
            .addNetworkInterceptor(HttpCacheInterceptor())
        mHttpClient = builder.build()
    }
//</editor-fold>

    var mCacheExtensionConfig = CacheExtensionConfig()

    /**
     * Runs after the client init above, in declaration order. It adds "json" to and removes "swf"
     * from the config's extensions.
     */
    init {
        mCacheExtensionConfig
            .addExtension("json")
            .removeExtension("swf")
    }

    override fun interceptRequest(request: WebResourceRequest?): WebResourceResponse?{
        return request?.let {
            interceptRequest(it.url.toString(), it.requestHeaders)
        }
    }

    override fun getCachePath(): File? = null

    override fun clearCache() {

    }

    override fun interceptRequest(
        url: String?,
        headers: MutableMap<String, String?>
    ): WebResourceResponse? {
        val url = url ?: return null
        if (!checkUrl(url)) return null
        try {
            val reqBuilder = Request.Builder().url(url)
            // html 页面附加缓存标记 header
            val extensionFromUrl = MimeTypeMapUtils.getFileExtensionFromUrl(url)
            if (mCacheExtensionConfig.isHtml(extensionFromUrl)) {
                // This writes into the caller's headers map, so addHeader then sends the tag as a
                // request header too.
                headers[HttpCacheInterceptor.KEY_CACHE] = "ordinal"
            }
            addHeader(reqBuilder, headers)
            if (!NetworkUtils.isConnected()) {
                // FORCE_CACHE answers only from the cache. On a miss OkHttp returns 504, which is
                // handled below.
                reqBuilder.cacheControl(CacheControl.FORCE_CACHE)
            }
            val request = reqBuilder.build()
            val call = mHttpClient.newCall(request)

            val response = call.execute()
            val cacheRes = response.cacheResponse
            if (cacheRes != null) {
                Logger.d(String.format("from cache: %s", url))
            } else {
                Logger.d(String.format("from server: %s", url))
            }
            val mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(url)
            // The MIME type comes from the URL, not from the response's Content-Type.
            val webResourceResponse =
                WebResourceResponse(mimeType, "", response.body!!.byteStream())
            // A 504 while offline, such as a forced-cache miss, returns null, leaving the request
            // to the next loader or the WebView.
            if (response.code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT && !NetworkUtils.isConnected()) {
                return null
            }
            var message = response.message
            if (TextUtils.isEmpty(message)) {
                message = "OK"
            }
            try {
                // This throws for codes the WebView rejects, such as a 3xx redirect. In that case
                // the response is closed and null is returned.
                webResourceResponse.setStatusCodeAndReasonPhrase(response.code, message)
            } catch (e: Exception) {
                response.close()
                return null
            }
            // Each header's list of values is reduced to a single value by
            // NetUtils.multimapToSingle.
            webResourceResponse.responseHeaders = NetUtils.multimapToSingle(response.headers.toMultimap())
            return webResourceResponse
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun checkUrl(url: String): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        if (!url.startsWith("http")) {
            return false
        }
        val extension = MimeTypeMapUtils.getFileExtensionFromUrl(url)
        if (TextUtils.isEmpty(extension)) {
            return false
        }
        if (mCacheExtensionConfig.isMedia(extension)) {
            return false
        }
        return mCacheExtensionConfig.canCache(extension)
    }

    /**
     * Entries with a null value are skipped.
     */
    private fun addHeader(reqBuilder: Request.Builder, headers: Map<String, String?>?) {
        headers?.let {
            for ((key, value) in it) {
                if (key != null && value != null) {
                    reqBuilder.addHeader(key, value)
                }
            }
        }
    }

}
