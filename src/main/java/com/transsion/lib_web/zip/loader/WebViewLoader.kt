/*
 * Contract shared by request interceptors: each returns a response when it handles a URL and null
 * otherwise, and exposes a cache directory and a way to clear it.
 */
package com.transsion.lib_web.zip.loader

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File

interface WebViewLoader {

    fun interceptRequest(request: WebResourceRequest?):WebResourceResponse?

    fun interceptRequest(url:String?, headers: MutableMap<String,String?>):WebResourceResponse?

    fun getCachePath(): File?

    fun clearCache()

    companion object {
        val responseHeaders = hashMapOf<String, String>(
            Pair("Access-Control-Allow-Origin", "*"),
            Pair("Access-Control-Allow-Credentials", "*"))
    }

}
