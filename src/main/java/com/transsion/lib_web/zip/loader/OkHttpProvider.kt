/*
 * One default client, built on first use and shared.
 */
package com.transsion.lib_web.zip.loader

import okhttp3.OkHttpClient

/**
 * The client that web res zips are downloaded with.
 */
object OkHttpProvider {
    val okHttpClient: OkHttpClient by lazy { OkHttpClient() }
}
