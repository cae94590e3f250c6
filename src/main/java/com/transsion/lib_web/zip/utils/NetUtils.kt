/*
 * Derives a URL's origin (scheme, host and optional port) from a referer string, and flattens a
 * map of multi-valued entries into one semicolon-joined string per key.
 */
package com.transsion.lib_web.zip.utils

import android.text.TextUtils
import java.net.URL

object NetUtils {

    fun getOriginUrl(referer: String?): String? {
        var origin = referer
        if (TextUtils.isEmpty(origin)) {
            return ""
        }
        try {
            val url = URL(origin)
            val port = url.port
            origin = (url.protocol + "://"
                    + url.host + (if (port == -1) {
                ""
            } else {
                ":$port"
            }))
        } catch (e: Exception) {
        }
        return origin
    }

    /**
     * 将Multimap 转换为普通的Map
     *
     * @param maps :origin map with multi values
     * @return :common map with single value
     */
    fun multimapToSingle(maps: Map<String, List<String>>): Map<String, String> {
        val sb = StringBuilder()
        val map = HashMap<String, String>()
        val itr = maps.entries.iterator()
        while (itr.hasNext()) {
            val entry = itr.next()
            val key = entry.key
            val values = entry.value
            // A single builder is reused and cleared for each key, so values never carry over
            // between entries.
            sb.delete(0, sb.length)
            if (!values.isNullOrEmpty()) {
                for (v in values) {
                    sb.append(v).append(";")
                }
            }
            if (sb.isNotEmpty()) {
                // Drops the trailing separator, so ["a","b"] gives "a;b". A null or empty list
                // maps its key to "".
                sb.deleteCharAt(sb.length - 1)
            }
            map[key] = sb.toString()
        }
        return map
    }
}
