/*
 * Downloads a zip archive named by a cache config item and unpacks it into a local directory, with
 * all work on the IO dispatcher. start asks WebViewCacheDownloader for the target directory and
 * stops if it already exists; otherwise it calls downloadAndExtractZip, which runs a blocking
 * OkHttp call and hands a successful response to extractZipToFile. Extraction streams each entry
 * into the directory and skips entries whose resolved path leaves it. start catches every
 * Throwable and only logs it, so callers never see a failure.
 */
package com.transsion.lib_web.zip.loader

import android.content.Context
import com.transsion.lib_web.WebLogger
import com.transsion.lib_web.zip.WebViewCacheDownloader
import com.transsion.lib_web.zip.db.WebViewCacheConfigData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipInputStream

data class WebViewCacheTask constructor(val context: Context, val dbItem: WebViewCacheConfigData){

    private fun getClassTag(): String {
        return javaClass.simpleName
    }
    suspend fun start() {
        withContext(Dispatchers.IO) {
            try {
                // A null local file or a directory left by an earlier run ends the task with no
                // network call; existence alone counts as cached, and the contents are not
                // checked.
                val localFile = WebViewCacheDownloader.getLocalFile(context, dbItem) ?: return@withContext
                if (localFile.exists()) {
                    return@withContext
                }
                // The result is null when the config has no zip URL or the response has no body,
                // and that case is still logged as a success.
                val file = downloadAndExtractZip(dbItem,localFile)
                WebLogger.logD(getClassTag() + " --> checkDownloadZip() --> download success --> file =  $file --> dbItem = $dbItem")
            } catch (it: Throwable) {
                WebLogger.logE(getClassTag() + " --> checkDownloadZip() --> it = $it --> dbItem = $dbItem")
            }
        }
    }

    /**
     *  下载和解压的逻辑
     * */
    private suspend fun downloadAndExtractZip(cacheConfigData: WebViewCacheConfigData?, targetDirectory: File): File?  {
        val zipUrl = cacheConfigData?.zipUrl
        // A null config or an empty URL returns before any request, so no directory is created.
        if (zipUrl.isNullOrEmpty()) return null
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url(zipUrl).build()
            val call = OkHttpProvider.okHttpClient.newCall(request)
             // use closes the response and its body once extraction returns or throws; a non-2xx
             // status throws IOException, which start catches and logs.
             call.execute().use {
                if (!it.isSuccessful) throw IOException("Unexpected code $it")
                extractZipToFile(it, targetDirectory)
            }


        }


    }

    private fun extractZipToFile(response: Response, targetDirectory: File): File?  {
        // A missing body returns null before the target directory is created.
        val zipInputStream = ZipInputStream(response.body?.byteStream() ?: return null)
        // One 4096-byte buffer is reused for every entry.
        val buffer = ByteArray(4096)

        if (!targetDirectory.exists()) {
            targetDirectory.mkdirs()
        }

        // A failure midway removes the half-filled directory, which would otherwise count as
        // downloaded on the next start.
        try {
            var zipEntry = zipInputStream.nextEntry
            while (zipEntry != null) {
                val newFile = File(targetDirectory, zipEntry.name)
                // 跳过解压后会落在目标目录之外的条目
                if (!newFile.canonicalPath.startsWith(targetDirectory.canonicalPath + File.separator)) {
                    zipInputStream.closeEntry()
                    zipEntry = zipInputStream.nextEntry
                    continue
                }
                if (zipEntry.isDirectory) {
                    newFile.mkdirs() // 如果是目录，创建它
                } else {
                    // 确保文件的父目录存在
                    val parent = newFile.parentFile
                    if (parent != null) {
                        parent.mkdirs()
                    }

                    FileOutputStream(newFile).use { fos ->
                        var len: Int
                        // read returns bytes of the current entry only and -1 at its end, so each
                        // file gets exactly its own data.
                        while (zipInputStream.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                        }
                    }
                }

                zipInputStream.closeEntry()
                zipEntry = zipInputStream.nextEntry
            }
        } catch (e: Throwable) {
            targetDirectory.deleteRecursively()
            throw e
        } finally {
            zipInputStream.close()
        }
        // Returns the same directory it was given, now filled.
        return targetDirectory
    }
}
