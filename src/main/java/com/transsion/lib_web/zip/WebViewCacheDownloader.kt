/*
 * Starts zip downloads for web cache config records and finds or deletes each record's cached file
 * under cacheDir/webViewCache; lookup and deletion share getLocalFile's naming, so changing it
 * moves both.
 */
package com.transsion.lib_web.zip

import android.content.Context
import com.blankj.utilcode.util.EncryptUtils
import com.transsion.lib_web.zip.db.WebViewCacheConfigData
import com.transsion.lib_web.zip.loader.WebViewCacheTask
import com.transsion.lib_web.zip.loader.getBaseUrl
import com.transsion.lib_web.zip.utils.FileUtils
import java.io.File

object WebViewCacheDownloader {

    fun getWebViewCacheFile(context: Context): File {
        return File(context.cacheDir, "webViewCache")
    }

    suspend fun checkDownloadZip(
        context: Context,
        dbItem: WebViewCacheConfigData
    ) {
        // Records without a zip URL start no task.
        if (dbItem.zipUrl.isNullOrEmpty()) {
            return
        }
        WebViewCacheTask(context, dbItem).start()
    }

    fun getLocalFile(context: Context, configData: WebViewCacheConfigData): File? {
        val urlKey: String? = configData.htmlUrl?.getBaseUrl()
        // Only an empty key yields null; a null htmlUrl still goes on to build a file name.
        if (urlKey?.isEmpty() == true) {
            return null
        }
        // Name is the base URL's MD5 plus the zip MD5, so a new zip MD5 gives a new file.
        return File(
            getWebViewCacheFile(context),
            EncryptUtils.encryptMD5ToString(urlKey) + "_" + configData.zipMd5
        )
    }

    fun clearCacheFile(context: Context, cacheConfigData: WebViewCacheConfigData) {
        // Any exception from lookup or deletion is swallowed.
        kotlin.runCatching {
            val localFile: File? = getLocalFile(context, cacheConfigData)
            if (localFile?.exists() == true) {
                FileUtils.deleteFile(file = localFile)
            }
        }
    }

}
