/*
 * Registers a network status listener that calls WebResManager.getWebResConfig on every
 * connection; disconnects do nothing.
 */
package com.transsion.lib_web.zip

import com.blankj.utilcode.util.NetworkUtils

/**
 * Syncs the web res config again whenever the device (re)connects.
 */
object ObserveNetworkState {

    fun setNetworkStateListener() {
        NetworkUtils.registerNetworkStatusChangedListener(object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
            }

            // networkType may be null and is not read.
            override fun onConnected(networkType: NetworkUtils.NetworkType?) {
                WebResManager.getWebResConfig()
            }
        })
    }
}
