/*
 * Room DAO whose suspend functions read, write and delete WebViewCacheConfigData rows in table
 * mb_web_res_db, either all rows at once or rows matching a scene. Both insert overloads replace
 * any row with a conflicting key, so inserting again acts as an upsert, while getItem returns null
 * when no row has the scene.
 */
package com.transsion.lib_web.zip.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface WebResDao {

    /*cache*/

    @Query("SELECT * FROM mb_web_res_db")
    suspend fun getAllItem(): List<WebViewCacheConfigData>

    /**
     * 场景类型
     */
    @Query("SELECT * FROM mb_web_res_db WHERE scene =:scene")
    suspend fun getItem(scene: String): WebViewCacheConfigData?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(itemBean: WebViewCacheConfigData)

    /**
     * Each list element is inserted under the same replace rule, and an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(list: List<WebViewCacheConfigData>)


    /**
     * Rows are matched by primary key, and an unmatched entity changes nothing.
     */
    @Update
    suspend fun update(itemBean: WebViewCacheConfigData)


    /**
     * Clears every row regardless of scene.
     */
    @Query("DELETE FROM mb_web_res_db")
    suspend fun deleteAll()

    /**
     * 删除指定数据
     */
    @Delete
    suspend fun deleteList(items: List<WebViewCacheConfigData>)

    /**
     * Deletes by the entity's primary key, not by its other fields.
     */
    @Delete
    suspend fun deleteItem(items: WebViewCacheConfigData)

    /**
     * 删除指定数据
     */
    @Query("DELETE FROM mb_web_res_db WHERE scene =:scene")
    suspend fun deleteExpireVersion(scene: String)

}
