// Stand-in for the app's logger library (com.tn.lib.logger), which can't be had: only what lib_web calls.
package com.tn.lib.logger

import android.util.Log

object Logger {
    fun d(msg: String) {
        Log.d("Logger", msg)
    }
}
