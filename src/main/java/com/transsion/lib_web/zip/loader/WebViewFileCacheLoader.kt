/*
 * Serves WebView requests from files unpacked under the WebViewCacheDownloader cache directory. A
 * request for originUrl, with or without a query, is answered with index.html from the newest
 * cache directory whose name starts with the MD5 of the URL's scheme, host and path. That lookup
 * also fills cacheFileList with every subdirectory of the cache root and records zipMD5. Other
 * requests are matched by file name against those recorded directories, so they can only hit after
 * an index request has run. A hit returns a 200 response streaming the file and sets userCache; a
 * miss returns null, so the WebView falls back to its own loading.
 */
package com.transsion.lib_web.zip.loader

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.blankj.utilcode.util.EncryptUtils
import com.transsion.lib_web.WebLogger
import com.transsion.lib_web.zip.WebViewCacheDownloader
import com.transsion.lib_web.zip.utils.FileUtils
import com.transsion.lib_web.zip.utils.MimeTypeMapUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.util.concurrent.CopyOnWriteArraySet

/**
 * webview 缓存文件读取器
 * */
class WebViewFileCacheLoader
constructor(
    val context: Context, private val originUrl: String
) : WebViewLoader {

    // Holds absolute directory paths ending in a separator and is filled only by updateConfig. It
    // is never emptied, so entries for deleted directories stay until their exists check fails;
    // copy-on-write lets lookups iterate while another call adds paths.
    private val cacheFileList = CopyOnWriteArraySet<String>()

    private fun getClassTag(): String {
        return javaClass.simpleName
    }

    // Becomes true on the first file served from cache and is never reset here.
    var userCache = false

    // Holds the text after the first underscore of the chosen directory's name: "key_123" gives
    // "123", and a name with no underscore gives the whole name.
    var zipMD5: String? = null

    override fun interceptRequest(request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        // A null request gives a null URL, which the overload turns into null.
        val map = request?.requestHeaders ?: hashMapOf()
        return interceptRequest(url, map)
    }

    override fun interceptRequest(url: String?, headers: MutableMap<String, String?>): WebResourceResponse? {
        if (url == null || url == "yy://__QUEUE_MESSAGE__") {
            return null
        }
        val path = if (isIndex(url)) {
            val indexFile = try {
                WebViewCacheDownloader.getWebViewCacheFile(context).listFiles()?.let {
                    // The key ignores the query, fragment and port of originUrl, so all such
                    // variants share one cache directory prefix.
                    val key = EncryptUtils.encryptMD5ToString(originUrl.getBaseUrl())
                    val newestDir =
                        it.filter { file -> file.name.startsWith(key) }
                            .maxByOrNull { file -> file.lastModified() }
                    if (newestDir != null) {
                        // The directory list is refreshed only when a matching directory exists,
                        // just before the scan.
                        updateConfig()
                        // The search is depth-first in listFiles order and returns the first
                        // index.html it finds.
                        scanFile(newestDir, "index.html")?.also {
                            zipMD5 = newestDir.name.substringAfter("_")
                        }
                    } else {
                        null
                    }
                }
            } catch (ignore: Exception) {
                null
            }
            indexFile?.absolutePath
        } else {
            // Only the last path segment is matched. The first directory added that holds that name
            // wins, and listFiles order is unspecified.
            val fileName = File(url).name
            try {
                // Stored paths already end in a separator, so plain concatenation forms the file
                // path.
                cacheFileList.find { File("$it$fileName").exists() }?.let { "$it$fileName" }
            } catch (e: Exception) {
                null
            }
        }
        WebLogger.logD(getClassTag() + " --> interceptRequest() --> newPath = $path url = $url")
        if (path == null) {
            WebLogger.logE(getClassTag() + " --> interceptRequest() --> service url = $url")
            return null
        }
        try {
            val mimeType = MimeTypeMapUtils.getMimeTypeFromUrl(path)
            // A file deleted since the lookup throws FileNotFoundException, which is caught below
            // and turns into null.
            val inputStream = FileInputStream(File(path))
            WebLogger.logD(getClassTag() + " --> interceptRequest() --> local file  -->  \nurl = $url  \n" +
                    "newPath = $path  \nmimeType = $mimeType")
            val response =
                WebResourceResponse(mimeType, "", HttpURLConnection.HTTP_OK, "OK", WebViewLoader.responseHeaders, inputStream)
            userCache = true
            return response
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    override fun getCachePath(): File {
        return WebViewCacheDownloader.getWebViewCacheFile(context)
    }

    // Deletes the whole cache root with every unpacked archive; cacheFileList keeps its entries,
    // which later exists checks then reject.
    override fun clearCache() {
        FileUtils.deleteFile(WebViewCacheDownloader.getWebViewCacheFile(context))
    }

    private fun isIndex(url: String?): Boolean {
        return try {
            when {
                url == null -> {
                    false
                }
                originUrl == url -> {
                    true
                }
                url.contains("?") -> {
                    val split = url.split("?")
                    val controllerUrl = split[0]
                    controllerUrl == originUrl
                }
                else -> {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun updateConfig() {
        getDir(WebViewCacheDownloader.getWebViewCacheFile(context), cacheFileList)
    }

    // Walks the tree depth-first and adds every subdirectory; the set ignores repeats, so calling
    // it again adds only new directories.
    private fun getDir(file: File, cacheFileList: MutableSet<String>) {
        // 直接获取目录类型的文件
        file.listFiles()?.filter { it.isDirectory }?.forEach {
            cacheFileList.add("${it.absolutePath}${File.separator}")
            getDir(it, cacheFileList)
        }
    }

    private fun scanFile(file: File, name: String): File? {
        // A missing directory or an empty name ends the search with null.
        if (!file.exists() || name.isEmpty()) return null
        for (childFile in file.listFiles() ?: return null) {
            val result: File? = if (childFile.isDirectory) {
                scanFile(childFile, name)
            } else {
                if (childFile.name == name) childFile else null
            }
            if (result != null) return result
        }
        return null
    }

}

fun String.getBaseUrl(): String? {
    val uri = Uri.parse(this)
    if (uri.scheme == null) return null
    if (uri.host == null) return null
    if (uri.path == null) return null
    return uri.scheme + "://" + uri.host + uri.path
}
