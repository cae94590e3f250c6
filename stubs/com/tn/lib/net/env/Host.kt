// Stand-in for the app's network library (com.tn.lib.net), which can't be had: only what lib_web calls.
package com.tn.lib.net.env

object Host {
    /**
     * The config server's base URL: the system property lib_web.host, by default this machine's port 8000.
     */
    val host: String
        get() = System.getProperty("lib_web.host", "http://localhost:8000/")
}
