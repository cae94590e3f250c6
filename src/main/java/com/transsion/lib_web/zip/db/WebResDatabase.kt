/*
 * Process-wide Room database, version 1, whose only table stores WebViewCacheConfigData and is
 * reached through webResDao. getInstance builds it lazily once and reuses it, and logging
 * callbacks report when the file is created or opened.
 */
package com.transsion.lib_web.zip.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.transsion.lib_web.WebLogger

/**
 * 数据库
 * */
@Database(entities = [WebViewCacheConfigData::class], version = 1, exportSchema = true)
abstract class WebResDatabase : RoomDatabase() {

    /**
     * Room generates the implementation, so callers get the DAO only through an instance from
     * getInstance.
     */
    abstract fun webResDao(): WebResDao

    companion object {
        /**
         * File name Room uses for the database in the app's database directory.
         */
        private const val MB_WEB_RES_DATABASE_NAME = "mb-web-res-db"

        /**
         * Volatile makes a finished instance visible to threads that read it outside the
         * synchronized block.
         */
        @Volatile
        private var instance: WebResDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE DOWNLOAD_TABLE ADD COLUMN postId TEXT")
                database.execSQL("ALTER TABLE AUDIO ADD COLUMN ops TEXT")
            }
        }

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each building a database.
         */
        internal fun getInstance(context: Context): WebResDatabase {
            return instance ?: synchronized(this) {
                instance ?: buildDatabase(context).also {
                    instance = it
                }
            }
        }

        private fun buildDatabase(context: Context): WebResDatabase {
            // The application context is stored rather than the caller's context, because the
            // singleton outlives it.
            return Room.databaseBuilder(
                context.applicationContext,
                WebResDatabase::class.java, MB_WEB_RES_DATABASE_NAME)
                .addMigrations()
                .addCallback(object : Callback() {
                    // Runs only when the database file is first created.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        WebLogger.logW("WebResDatabase --> getInstance() --> buildDatabase() --> onCreate() --> db.path = ${db.path}")
                    }

                    // Runs every time the database connection opens.
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        super.onOpen(db)
                        WebLogger.logW("WebResDatabase --> getInstance() --> buildDatabase() --> onOpen()")
                    }
                }).build()
        }

    }
}
