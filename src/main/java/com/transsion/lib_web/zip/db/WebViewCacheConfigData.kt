package com.transsion.lib_web.zip.db

import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * One offline H5 zip of the config server's list, a row of mb_web_res_db; the scene is its key.
 */
@Parcelize
@Entity(tableName = "mb_web_res_db")
data class WebViewCacheConfigData(
    @PrimaryKey val scene: String = "",
    val zipUrl: String? = null,
    val zipMd5: String? = null,
    val htmlUrl: String? = null,
) : Parcelable
