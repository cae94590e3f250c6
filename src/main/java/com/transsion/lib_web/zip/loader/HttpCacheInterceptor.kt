/*
 * Runs between OkHttp's cache and the server, so the headers it sets on a response decide what the
 * disk cache keeps; the marker only picks which responses keep the server's own.
 */
package com.transsion.lib_web.zip.loader

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Network interceptor of WebViewOkhttpLoader: takes its marker header off the request; a marked (html)
 * response keeps the server's caching headers, any other is made cacheable for MAX_AGE_SECONDS.
 */
class HttpCacheInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val marked = request.header(KEY_CACHE) != null
        // Removed before proceed, so the server never receives the marker.
        val response = chain.proceed(request.newBuilder().removeHeader(KEY_CACHE).build())
        if (marked) return response
        return response.newBuilder()
            .removeHeader("Pragma")
            .header("Cache-Control", "max-age=$MAX_AGE_SECONDS")
            .build()
    }

    companion object {
        const val KEY_CACHE = "WebResourceInterceptor-Key-Cache"
        /**
         * 604,800 seconds.
         */
        private const val MAX_AGE_SECONDS = 7 * 24 * 60 * 60
    }
}
