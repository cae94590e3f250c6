/*
 * Parcelable holder for a nullable cache-config list and its update time string.
 */
package com.transsion.lib_web.zip.db

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class WebResRemoteBean(
    val list: List<WebViewCacheConfigData>? = null,
    val lastUpdateTime: String? = null,
) : Parcelable
