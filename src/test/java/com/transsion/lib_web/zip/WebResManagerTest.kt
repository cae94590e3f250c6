/*
 * Drives WebResManager's sync against ConfigServer: each test sets the config reply, calls
 * getWebResConfig, takes the recorded config request and then polls until the stored
 * lastUpdateTime, the Room rows and the unpacked folders reach the expected state. setUp empties
 * the table and drains old requests, but the server and its zip map live for the whole run, so
 * zips stored in one test stay available to the next.
 */
package com.transsion.lib_web.zip

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.Utils
import com.transsion.lib_web.zip.db.WebResDatabase
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** The config server, one for the whole run: WebResManager keeps the first Retrofit service it makes. */
private object ConfigServer : Dispatcher() {
    /**
     * Config requests start with this path; the stored time follows as the lastUpdateTime query
     * parameter.
     */
    const val CONFIG_PATH = "/wefeed-mobile-bff/activity/embedded-h5-list"

    /**
     * Volatile since tests swap the reply while the server's threads read it.
     */
    @Volatile
    var config: MockResponse = MockResponse().setBody("""{"data":null}""")
    val zips = ConcurrentHashMap<String, ByteArray>()
    /**
     * Started in the object's initializer, so lib_web.host is set before the first sync builds its
     * Retrofit service from Host.host.
     */
    val server = MockWebServer().apply {
        dispatcher = this@ConfigServer
        start()
        System.setProperty("lib_web.host", url("/").toString())
    }

    /**
     * Any other path, or a zip never stored, gets a 404.
     */
    override fun dispatch(request: RecordedRequest): MockResponse = when {
        request.path!!.startsWith(CONFIG_PATH) -> config
        else -> zips[request.path]?.let { MockResponse().setBody(Buffer().write(it)) }
            ?: MockResponse().setResponseCode(404)
    }
}

@RunWith(RobolectricTestRunner::class)
class WebResManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = ConfigServer.server
    private val dao get() = WebResDatabase.getInstance(app).webResDao()

    @Before
    fun setUp() {
        Utils.init(app)
        // An empty table at the start means rows() shows only what this test's syncs wrote.
        runBlocking { dao.deleteAll() }
        ConfigServer.config = MockResponse().setBody("""{"data":null}""")
        forgetRequests()
    }

    @Test
    fun syncKeepsTableAndFilesInStepWithTheServer() {
        sync(reply("t1", "a" to "a1", "b" to "b1"))
        awaitTrue { lastUpdateTime() == "t1" }
        assertEquals(mapOf("a" to "a1", "b" to "b1"), rows())
        assertEquals("page a1", File(folder("a", "a1"), "index.html").readText())
        assertEquals("page b1", File(folder("b", "b1"), "js/app.js").readText())

        // The same time again downloads only the zip whose folder is missing.
        folder("b", "b1").deleteRecursively()
        sync(reply("t1", "a" to "a1", "b" to "b1"))
        awaitTrue { File(folder("b", "b1"), "js/app.js").exists() }
        // The only download is b1.zip; a second request within 300 ms would mean a1.zip was
        // fetched again.
        assertEquals("/b1.zip", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        // A new zip replaces a's files and row; b, no longer listed, loses both.
        sync(reply("t2", "a" to "a2"))
        awaitTrue { lastUpdateTime() == "t2" }
        assertEquals(mapOf("a" to "a2"), rows())
        assertFalse(folder("a", "a1").exists())
        assertEquals("page a2", File(folder("a", "a2"), "index.html").readText())
        assertFalse(folder("b", "b1").exists())

        // "0": the server withdrew every page.
        sync(reply("0"))
        awaitTrue { rows().isEmpty() && !folder("a", "a2").exists() }
    }

    @Test
    fun failedSyncChangesNothingAndIsRetriedWithTheOldTime() {
        sync(reply("t1", "a" to "a1"))
        awaitTrue { lastUpdateTime() == "t1" }

        ConfigServer.config = MockResponse().setResponseCode(500)
        // Each sync returns once its config request is recorded, so the next sync's query shows
        // whether this one stored a time.
        sync(ConfigServer.config)
        // The body stops inside the data object, so it cannot be parsed.
        ConfigServer.config = MockResponse().setBody("""{"data":{"lastUpdateTime":""")
        assertEquals("t1", sync(ConfigServer.config).requestUrl?.queryParameter("lastUpdateTime"))
        assertEquals("t1", sync(reply("t1", "a" to "a1")).requestUrl?.queryParameter("lastUpdateTime"))
        assertEquals(mapOf("a" to "a1"), rows())
        assertTrue(File(folder("a", "a1"), "index.html").exists())
    }

    @Test
    fun brokenZipLeavesNoFolderSoTheNextSyncFetchesItAgain() {
        // The first entry is index.html: its 30-byte local header and 10-byte name end at byte 40,
        // so copyOf(44) keeps 4 bytes of its data.
        val reply = reply("t1", "a" to "a1")
        // Cut inside the first entry's data.
        ConfigServer.zips["/a1.zip"] = ConfigServer.zips.getValue("/a1.zip").copyOf(44)
        sync(reply)
        // The time is stored even though the unzip failed.
        awaitTrue { lastUpdateTime() == "t1" }
        assertFalse(folder("a", "a1").exists())

        // Same time t1 again, yet the zip is fetched because its folder is missing.
        sync(reply("t1", "a" to "a1"))
        awaitTrue { File(folder("a", "a1"), "js/app.js").exists() }
        assertEquals("page a1", File(folder("a", "a1"), "index.html").readText())
    }

    @Test
    fun reconnectingSyncsAgain() {
        // With no active network, a connectivity broadcast after init must cause no config request
        // within 100 ms.
        WebResManager.init()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        announceConnectivityChange()
        assertNull(server.takeRequest(100, TimeUnit.MILLISECONDS))

        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED
            )
        )
        announceConnectivityChange()
        val request = server.takeRequest(10, TimeUnit.SECONDS)
        assertTrue(request!!.path!!.startsWith(ConfigServer.CONFIG_PATH))
    }

    private fun announceConnectivityChange() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // idle runs what the broadcast queued on the main looper; idleFor then advances the clock
        // two seconds so tasks posted with a delay run too.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Forgets earlier requests, serves the reply, starts a sync and returns the config request it made. */
    private fun sync(reply: MockResponse): RecordedRequest {
        // Drains leftovers so the takeRequest below sees this sync's request, not a download from
        // an earlier sync.
        forgetRequests()
        ConfigServer.config = reply
        WebResManager.getWebResConfig()
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertTrue(request.path, request.path!!.startsWith(ConfigServer.CONFIG_PATH))
        return request
    }

    private fun forgetRequests() {
        while (server.takeRequest(10, TimeUnit.MILLISECONDS) != null) continue
    }

    /**
     * Each pair is scene to zipMd5, and the md5 also names the zip: ("a", "a1") is served at
     * /a1.zip and holds index.html and js/app.js, both reading "page a1". The md5 is only a label,
     * never the digest of those bytes.
     */
    private fun reply(time: String, vararg scenes: Pair<String, String>): MockResponse {
        val list = scenes.joinToString(",") { (scene, md5) ->
            ConfigServer.zips["/$md5.zip"] = zipOf("index.html" to "page $md5", "js/app.js" to "page $md5")
            """{"scene":"$scene","zipUrl":"${server.url("/$md5.zip")}","zipMd5":"$md5","htmlUrl":"${htmlUrl(scene)}?from=app"}"""
        }
        return MockResponse().setBody("""{"code":0,"data":{"lastUpdateTime":"$time","list":[$list]}}""")
    }

    private fun htmlUrl(scene: String) = "https://h5.example.com/$scene/index.html"

    /**
     * The folder name hashes htmlUrl without the ?from=app query that reply() adds, matching where
     * the sync unpacks.
     */
    private fun folder(scene: String, md5: String) =
        File(app.cacheDir, "webViewCache/" + EncryptUtils.encryptMD5ToString(htmlUrl(scene)) + "_" + md5)

    /**
     * Maps scene to zipMd5, so one assert compares the whole table.
     */
    private fun rows() = runBlocking { dao.getAllItem().associate { it.scene to it.zipMd5 } }

    private fun lastUpdateTime() = WebResManager.mmkv.getString("lastUpdateTime", "")

    private fun zipOf(vararg entries: Pair<String, String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, text) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
        return bytes.toByteArray()
    }

    /**
     * Polls every 20 ms and fails after 10 seconds.
     */
    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
