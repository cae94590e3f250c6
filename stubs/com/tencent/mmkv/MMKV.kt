// Stand-in for MMKV, whose native library can't load on a JVM: only what lib_web calls. It keeps the
// values in the application's SharedPreferences under the MMKV id.
package com.tencent.mmkv

import android.content.Context
import com.blankj.utilcode.util.Utils

class MMKV private constructor(private val id: String) {

    private val preferences
        get() = Utils.getApp().getSharedPreferences(id, Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String?): Boolean = preferences.edit().putString(key, value).commit()

    companion object {
        // Needs no MMKV.initialize() first, unlike MMKV, which throws without it.
        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV = MMKV(mmapID)
    }
}
