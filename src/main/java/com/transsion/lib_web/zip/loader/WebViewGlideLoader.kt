/*
 * Serves image requests from Glide's file cache. If the type derived from the URL contains
 * "image/", it waits for Glide to produce a file and returns that file's stream as a 200 response
 * with the shared CORS headers. A null URL, any other type or any exception gives null, so another
 * handler can answer.
 */
package com.transsion.lib_web.zip.loader

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.bumptech.glide.Glide
import com.transsion.lib_web.WebLogger
import com.transsion.lib_web.zip.utils.MimeTypeMapUtils
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection

class WebViewGlideLoader(val context: Context) : WebViewLoader {

    override fun interceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        // A null request becomes a null URL, which the overload below turns into null. Missing
        // request headers become an empty map.
        return interceptRequest(request?.url?.toString(), request?.requestHeaders?: HashMap())
    }

    override fun interceptRequest(
        url: String?,
        headers: MutableMap<String, String?>
    ): WebResourceResponse? {
        url ?: return null

        try {
            val mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(url)
            if (mimeType != null && mimeType.contains("image/")) {
                val target = Glide.with(context).asFile().load(url).submit()
                // get() blocks the calling thread until Glide has the file or throws. If it
                // throws, the catch below returns null.
                val inputStream = FileInputStream(target.get())
                WebLogger.logD("WebViewGlideLoader --> interceptRequest() --> glide file   \nurl = $url  \nmimeType = $mimeType")
                return WebResourceResponse(
                    mimeType,
                    "",
                    HttpURLConnection.HTTP_OK,
                    "OK",
                    WebViewLoader.responseHeaders,
                    inputStream
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    override fun getCachePath(): File? = null

    override fun clearCache() {

    }
}
