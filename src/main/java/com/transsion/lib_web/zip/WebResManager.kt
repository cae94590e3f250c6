/*
 * Keeps a local database of web zip resource configs in step with a server list and starts
 * downloads of their zip files. getWebResConfig runs on an IO coroutine, sends the update time
 * last saved in MMKV and passes any returned data to handleData. A server time of "0" wipes every
 * stored row and its cached files. A time equal to the saved one only re-checks downloads. Any
 * other time upserts the list, removes rows whose md5 is gone, checks downloads and then saves the
 * new time, so an exception earlier in that branch leaves the old time for the next request.
 */
package com.transsion.lib_web.zip

import android.text.TextUtils
import com.blankj.utilcode.util.Utils
import com.tencent.mmkv.MMKV
import com.tn.lib.net.manager.NetServiceGenerator
import com.transsion.lib_web.WebLogger
import com.transsion.lib_web.zip.db.WebResDatabase
import com.transsion.lib_web.zip.db.WebResRemoteBean
import com.transsion.lib_web.zip.db.WebViewCacheConfigData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @Description: 管理 web zip资源 的配置 和 下载
 */
object WebResManager {
    internal fun getClassTag(): String = this::class.java.simpleName

    /**
     * Built on first access, so the network service generator is not touched until a config
     * request runs.
     */
    internal val iWebResApi: IWebResApi by lazy {
        NetServiceGenerator.getInstance().getService(IWebResApi::class.java)
    }

    /**
     * Holds the server's last update time under MMKV_KEY_LAST_UPDATE_TIME between requests.
     */
    val mmkv: MMKV by lazy {
        MMKV.mmkvWithID("mb_web_res")
    }

    private const val MMKV_KEY_LAST_UPDATE_TIME = "lastUpdateTime"

    fun init() {
        // Only registers the network listener; fetching the config is left to getWebResConfig.
        ObserveNetworkState.setNetworkStateListener()
    }

    /**
     * 获取配置信息
     */
    fun getWebResConfig() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val curLastUpdateTime = mmkv.getString(MMKV_KEY_LAST_UPDATE_TIME, "")
                WebLogger.logD("${getClassTag()} --> loadWebRes() --> start api ..... curLastUpdateTime = $curLastUpdateTime")
                val response = iWebResApi.getWebResConfig(curLastUpdateTime)
                // When data is null nothing is handled and the saved time stays unchanged.
                response.data?.let { handleData(it, curLastUpdateTime) }
            } catch (it: Throwable) {
                WebLogger.logE("${getClassTag()} --> getWebResConfig() --> it = $it")
            }
        }
    }

    internal suspend fun handleData(response: WebResRemoteBean, curLastUpdateTime: String?) {
        // "0" is tested before equality, so a clear always wins; e.g. saved "100" with server "0"
        // clears, while server "100" only re-checks downloads.
        when (response.lastUpdateTime) {
            "0" -> {
                WebLogger.logD("${getClassTag()} --> 服务端的数据都下架了 --> curLastUpdateTime = $curLastUpdateTime --> lastUpdateTime = ${response.lastUpdateTime}")
                clearCacheFile()
            }

            curLastUpdateTime -> {
                WebLogger.logD("${getClassTag()} --> 已经是最新数据 --> curLastUpdateTime = $curLastUpdateTime --> lastUpdateTime = ${response.lastUpdateTime}")
                checkDownloadZip()
            }

            else -> {
                WebLogger.logD("${getClassTag()} --> handleData() --> success --> curLastUpdateTime = $curLastUpdateTime --> response = $response")

                // 1、更新数据库
                val list = response.list ?: run {
                    // 对于没有数据的接口 - 仍然认为是成功回调 -> 进行数据更新
                    emptyList()
                }
                // Runs before deleteExpiredData, so the expiry pass reads a table that already
                // contains every remote row.
                updateDb(list)

                // 2、删除过期数据
                deleteExpiredData(list)

                // 3、下载zip文件
                checkDownloadZip()

                // 4、保存服务端返回的最后更新时间
                mmkv.putString(MMKV_KEY_LAST_UPDATE_TIME, response.lastUpdateTime)

                WebLogger.logD("${getClassTag()} --> handleData() --> 数据库增量更新完成 --> 删除过期资源")
            }
        }
    }

    /**
     * 更新数据库
     */
    private suspend fun updateDb(
        remoteList: List<WebViewCacheConfigData>,
    ) {
        val context = Utils.getApp()
        val webResDao = WebResDatabase.getInstance(context).webResDao()

        remoteList.forEach { netItem ->
            val netSceneKey = netItem.scene
            // Rows are matched by scene; e.g. local scene "a" with md5 X against remote md5 Y
            // clears X's cached files before the row is replaced.
            val localItem = webResDao.getItem(netSceneKey)
            if (localItem != null) {
                // 删除 旧的缓存文件
                if (!TextUtils.equals(netItem.zipMd5, localItem.zipMd5)) {
                    WebViewCacheDownloader.clearCacheFile(context, localItem)
                }
            }
            webResDao.insert(netItem)
        }
    }

    /**
     * 删除过期数据 (数据库 和 缓存文件)
     */
    private suspend fun deleteExpiredData(
        remoteList: List<WebViewCacheConfigData>,
    ) {
        val context = Utils.getApp()
        val webResDao = WebResDatabase.getInstance(context).webResDao()

        // 本地数据
        val localList = webResDao.getAllItem()
        // Matches on md5 rather than scene; local md5s X and Y against a remote list holding only
        // Y delete X, and an empty remote list deletes every row.
        val deleteItemList = localList.filter { localItem ->
            // 根据 数据库中的`md5`在远端列表找不到对应的`md5`才删除 -> 双端都有这个`md5`zip资源的说明需要保留
            remoteList.none { it.zipMd5 == localItem.zipMd5 }
        }
        if (deleteItemList.isEmpty()) return

        // 1、删除数据库
        webResDao.deleteList(deleteItemList)

        // 2、删除服务端已经删除的缓存文件
        deleteItemList.forEach {
            WebViewCacheDownloader.clearCacheFile(context, it)
        }
    }

    /**
     * 清除全部数据库数据 和 缓存文件
     */
    private suspend fun clearCacheFile() {
        val context = Utils.getApp()
        val webResDao = WebResDatabase.getInstance(context).webResDao()

        // 本地数据
        val localList = webResDao.getAllItem()
        // Each row is removed from the database and its cached files cleared, one item at a time.
        localList.forEach {
            // 1、删除数据库
            webResDao.deleteItem(it)
            // 2、删除缓存文件
            WebViewCacheDownloader.clearCacheFile(context, it)
        }
    }

    private suspend fun checkDownloadZip() {
        val context = Utils.getApp()
        val webResDao = WebResDatabase.getInstance(context).webResDao()
        val list = webResDao.getAllItem()
        // Every stored row is handed to the downloader, which decides per item whether a download
        // is needed.
        list.forEach {
            WebViewCacheDownloader.checkDownloadZip(context, it)
        }
    }
}
