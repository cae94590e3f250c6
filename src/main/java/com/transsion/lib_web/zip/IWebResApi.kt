/*
 * Retrofit endpoint that fetches the embedded H5 resource config list wrapped in BaseDto.
 */
package com.transsion.lib_web.zip

import com.tn.lib.net.bean.BaseDto
import com.tn.lib.net.env.Host
import com.transsion.lib_web.zip.db.WebResRemoteBean
import retrofit2.http.GET
import retrofit2.http.Query

interface IWebResApi {

    @GET("/wefeed-mobile-bff/activity/embedded-h5-list")
    suspend fun getWebResConfig(
        @Query("lastUpdateTime") lastUpdateTime: String?,
        @Query("host") host: String = Host.host,
    ): BaseDto<WebResRemoteBean>
}
