/*
 * Keeps an ordered list of loaders and asks each in turn to answer a WebView request, returning
 * the first non-null response. The loadUrl overloads store the referer, origin and user agent of
 * the last page. buildHeaders turns these into request headers whenever the caller supplies none,
 * so headers built before any loadUrl call are empty.
 */
package com.transsion.lib_web.zip.loader

import android.content.Context
import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.transsion.lib_web.zip.utils.NetUtils

/**
 * Web 支持 Http url 拦截 Manager
 *
 */
class WebViewLoaderManager {

    //<editor-fold desc="WebViewLoader 构造">
    val context: Context
    /**
     * List order sets priority: a loader that answers hides every loader after it.
     */
    private val loaders: List<WebViewLoader>

    constructor(context: Context, loaders: List<WebViewLoader>) {
        this.context = context
        this.loaders = loaders
    }
    //</editor-fold>

    //<editor-fold desc="header 组装">
    private var mUserAgent = ""
    private var mReferer = ""
    private var mOrigin = ""

    fun interceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        // When the request carries no headers map, the headers are built from the values stored by
        // the last loadUrl call.
        return interceptRequest(url = request?.url.toString(), request?.requestHeaders ?: buildHeaders())
    }

    /**
     * 依次交给各 loader 拦截，返回第一个命中的结果
     *
     * @param url     见 [WebViewClient.shouldInterceptRequest]
     * @param headers 见 [WebViewClient.shouldInterceptRequest]
     * @return 若命中拦截，则返回非空 [WebResourceResponse]，未命中返回 null。
     * @see WebViewClient.shouldInterceptRequest
     */
    fun interceptRequest(
        url: String?,
        headers: MutableMap<String, String?>  = buildHeaders()
    ): WebResourceResponse? {
        // A null URL skips all loaders. An empty loader list also yields null.
        url?.let {
            for (loader in loaders) {
                val response = loader.interceptRequest(url, headers)
                response ?: continue
                return response
            }
        }
        return null
    }
    //</editor-fold>

    //<editor-fold desc="loadUrl">
    fun loadUrl(webView: WebView?, url: String?) {
        val url = url ?: return
        if (!URLUtil.isValidUrl(url)) return

        webView?.loadUrl(url)

        // With a null webView all three fields become empty strings, so buildHeaders adds none of
        // them.
        mReferer = webView?.url ?: ""
        mOrigin = NetUtils.getOriginUrl(mReferer) ?: ""
        mUserAgent = webView?.settings?.userAgentString ?: ""
    }

    fun loadUrl(webView: WebView, url: String?, additionalHttpHeaders: Map<String, String>?) {
        if (!URLUtil.isValidUrl(url)) return

        webView.loadUrl(url!!, additionalHttpHeaders ?: emptyMap())

        mReferer = webView.url ?: ""
        mOrigin = NetUtils.getOriginUrl(mReferer) ?: ""
        mUserAgent = webView.settings.userAgentString
    }

    /**
     * Loads nothing. It only records the URL as referer, its origin and the given user agent for
     * later buildHeaders calls. The next overload ignores additionalHttpHeaders the same way.
     */
    fun loadUrl(url: String, userAgent: String) {
        if (!URLUtil.isValidUrl(url)) return
        mReferer = url
        mOrigin = NetUtils.getOriginUrl(mReferer) ?: ""
        mUserAgent = userAgent
    }

    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>?, userAgent: String) {
        if (!URLUtil.isValidUrl(url)) return
        mReferer = url
        mOrigin = NetUtils.getOriginUrl(mReferer) ?: ""
        mUserAgent = userAgent
    }

    /**
     * Adds each of Origin, Referer and User-Agent only when its stored value is non-empty. For
     * example, after loadUrl(url, "") the map holds Referer and, if NetUtils gives one, Origin,
     * but no User-Agent.
     */
    fun buildHeaders(): MutableMap<String, String?> {
        val headers = HashMap<String, String?>()
        if (!TextUtils.isEmpty(mOrigin)) {
            headers["Origin"] = mOrigin
        }
        if (!TextUtils.isEmpty(mReferer)) {
            headers["Referer"] = mReferer
        }
        if (!TextUtils.isEmpty(mUserAgent)) {
            headers["User-Agent"] = mUserAgent
        }
        return headers
    }
    //</editor-fold>

    //<editor-fold desc="isUserCache zipMD5">
    fun isUserCache(): Boolean {
        // Only the first WebViewFileCacheLoader in the list counts. With none, both this and
        // getZipMd5 fall back to false and null.
        return loaders.firstOrNull {
            it is WebViewFileCacheLoader
        }?.let {
            (it as WebViewFileCacheLoader).userCache
        } ?: false
    }

    fun getZipMd5(): String? {
        return loaders.firstOrNull {
            it is WebViewFileCacheLoader
        }?.let {
            (it as WebViewFileCacheLoader).zipMD5
        }
    }
    //</editor-fold>
}
