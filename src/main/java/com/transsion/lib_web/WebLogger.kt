/*
 * Sends debug, warning and error messages to Android's log under one shared tag.
 */
package com.transsion.lib_web

import android.util.Log

object WebLogger {
    private const val TAG = "web_log"
    fun logD(msg:String){
        Log.d(TAG,msg)
    }
    fun logW(msg:String){
        Log.w(TAG,msg)
    }
    fun logE(msg:String){
        Log.e(TAG,msg)
    }
}
