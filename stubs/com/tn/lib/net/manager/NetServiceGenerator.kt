// Stand-in for the app's network library (com.tn.lib.net), which can't be had: only what lib_web calls.
package com.tn.lib.net.manager

import com.tn.lib.net.env.Host
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Makes Retrofit services on Host.host with Gson.
 */
class NetServiceGenerator private constructor() {

    private val retrofit = Retrofit.Builder()
        .baseUrl(Host.host)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun <T> getService(cls: Class<T>): T = retrofit.create(cls)

    companion object {
        private val generator by lazy { NetServiceGenerator() }

        fun getInstance(): NetServiceGenerator = generator
    }
}
