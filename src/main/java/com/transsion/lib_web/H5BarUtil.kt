/*
 * Reads the h5_bar parameter from a URL's query, or else from its fragment, and reports whether it
 * is true; any parse error gives false.
 */
package com.transsion.lib_web

import android.net.Uri

object H5BarUtil {
     fun hideNavigationBar(url: String): Boolean {
        return try {
            val parsedUri = Uri.parse(url)
            // Fall back to a query embedded in the fragment, e.g. "#/page?h5_bar=true"
            val query = if (parsedUri.query != null) {
                parsedUri.query
            } else {
                val fragment = parsedUri.fragment
                // With no "?" the whole fragment is used as the query, and with no fragment
                // "?null" is parsed, which yields false.
                fragment?.substringAfter("?")
            }
            val queryParams = Uri.parse("?$query")
            val h5Bar = queryParams.getQueryParameter("h5_bar")
            h5Bar?.toBoolean() ?: false
        } catch (e: Throwable) {
            println("Error parsing URL: ${e.message}")
            false
        }
    }
}
