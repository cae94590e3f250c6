/*
 * Calls every WebResDao method once against the Room table WebResDatabase gives, checking the rows
 * through getAllItem and getItem after each step.
 */
package com.transsion.lib_web.zip.db

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WebResDaoTest {

    @Test
    fun everyCallWorksOnTheRealTable() = runBlocking {
        val dao = WebResDatabase.getInstance(RuntimeEnvironment.getApplication()).webResDao()
        // Emptied first, so the asserts see only rows this test wrote.
        dao.deleteAll()
        val a = WebViewCacheConfigData("a", "http://h/a.zip", "a1", "http://h/a/index.html")
        val b = WebViewCacheConfigData("b", "http://h/b.zip", "b1", "http://h/b/index.html")
        val c = WebViewCacheConfigData("c", "http://h/c.zip", "c1", "http://h/c/index.html")
        dao.insert(a)
        dao.insert(listOf(b, c))
        // Inserting a scene that exists replaces its row: a's zipMd5 becomes a2 and three rows
        // remain.
        dao.insert(a.copy(zipMd5 = "a2"))
        assertEquals(listOf("a2", "b1", "c1"), dao.getAllItem().mapNotNull { it.zipMd5 }.sorted())
        assertEquals(a.copy(zipMd5 = "a2"), dao.getItem("a"))

        // update finds the row by its scene key.
        dao.update(b.copy(htmlUrl = "http://h/b/v2.html"))
        assertEquals("http://h/b/v2.html", dao.getItem("b")?.htmlUrl)

        dao.deleteItem(a)
        assertNull(dao.getItem("a"))
        dao.deleteList(listOf(b))
        // deleteExpireVersion is given the scene c and leaves the table empty.
        dao.deleteExpireVersion("c")
        assertEquals(emptyList<WebViewCacheConfigData>(), dao.getAllItem())

        dao.insert(listOf(a, b))
        dao.deleteAll()
        assertEquals(emptyList<WebViewCacheConfigData>(), dao.getAllItem())
    }
}
