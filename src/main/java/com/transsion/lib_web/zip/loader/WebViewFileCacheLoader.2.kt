package com.transsion.lib_web.zip.loader

import android.net.Uri

fun String.getBaseUrl(): String? {
    val uri = Uri.parse(this)
    if (uri.scheme == null) return null
    if (uri.host == null) return null
    if (uri.path == null) return null
    return uri.scheme + "://" + uri.host + uri.path
}
