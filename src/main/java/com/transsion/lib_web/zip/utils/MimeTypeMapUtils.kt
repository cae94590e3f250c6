package com.transsion.lib_web.zip.utils

import android.text.TextUtils
import android.webkit.MimeTypeMap
import java.util.Locale

object MimeTypeMapUtils {

    /**
     * Returns the extension of the last path segment of the url,
     * ignoring its fragment and query.
     */
    fun getFileExtensionFromUrl(url: String): String {
        var url = url.lowercase(Locale.getDefault())
        if (!TextUtils.isEmpty(url)) {
            val fragment = url.lastIndexOf('#')
            // The fragment is cut before the query because '#' follows '?' in a URL. A '#' or '?'
            // at index 0 is kept.
            if (fragment > 0) {
                url = url.substring(0, fragment)
            }

            val query = url.lastIndexOf('?')
            if (query > 0) {
                url = url.substring(0, query)
            }

            val filenamePos = url.lastIndexOf('/')
            val filename = if (0 <= filenamePos) url.substring(filenamePos + 1) else url

            // take the part after the last dot of the file name
            if (filename.isNotEmpty()) {
                val dotPos = filename.lastIndexOf('.')
                // Only the part after the last dot is kept: "x.tar.gz" gives "gz". A segment
                // without a dot gives "".
                if (0 <= dotPos) {
                    return filename.substring(dotPos + 1)
                }
            }
        }

        return ""
    }

    /**
     * 根据给定的url获取其相对应的MimeType结果
     *
     * @param url the url to inspect
     * @return MimeType value for the given url
     */
    fun getMimeTypeFromUrl(url: String): String? {
        val extension: String = getFileExtensionFromUrl(url)
        var value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (value == null) {
            // Fallback for when the platform map has no entry for "js". Other unknown extensions
            // still yield null.
            if (TextUtils.equals(extension, "js")) {
                value = "application/javascript"
            }
        }
        return value
    }

    /**
     * Return the MIME type for the given extension, or null if it is unknown.
     */
    fun getMimeTypeFromExtension(extension: String?): String? {
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension)
    }
}
