/*
 * Checks the library's small helpers, for URL flags, zipping, file handling, MIME lookup and
 * origins, on files under the app's files dir with Robolectric as the platform.
 */
package com.transsion.lib_web.zip.utils

import android.os.Environment
import android.webkit.MimeTypeMap
import com.transsion.lib_web.H5BarUtil
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val root = RuntimeEnvironment.getApplication().filesDir

    @Test
    fun h5BarFlagIsReadFromTheQueryOrTheFragment() {
        // Only the value true counts, in any case, and it may sit in the query or after the #
        // fragment.
        assertTrue(H5BarUtil.hideNavigationBar("https://h5.example.com/a.html?h5_bar=TRUE&x=1"))
        assertTrue(H5BarUtil.hideNavigationBar("https://h5.example.com/#/page?h5_bar=true"))
        assertFalse(H5BarUtil.hideNavigationBar("https://h5.example.com/a.html?h5_bar=1"))
        assertFalse(H5BarUtil.hideNavigationBar("https://h5.example.com/a.html"))
    }

    @Test
    fun zipsUnzipAndRefuseEntriesThatClimbOut() {
        // Non-ASCII names check that entry names survive zipping and unzipping.
        val source = File(root, "页面").apply { mkdirs() }
        File(source, "说明.txt").writeText("readme")
        File(source, "sub").mkdirs()
        File(source, "sub/a.txt").writeText("a")
        val zip = File(root, "page.zip").path
        ZipUtils.zip(source.path, zip)

        val flat = File(root, "flat")
        // unZip drops folders: sub/a.txt lands at the top as a.txt.
        ZipUtils.unZip(zip, flat.path)
        assertEquals("readme", File(flat, "说明.txt").readText())
        assertEquals("a", File(flat, "a.txt").readText())

        val kept = File(root, "kept").apply { mkdirs() }
        // UnZipFolder keeps the folder structure.
        ZipUtils.UnZipFolder(zip, kept.path)
        assertEquals("readme", File(kept, "说明.txt").readText())
        assertEquals("a", File(kept, "sub/a.txt").readText())

        // zipFile stores the file relative to the given folder, so the entry is a.txt at the zip's
        // root.
        ZipUtils.zipFile(File(source, "sub/a.txt").path, File(source, "sub").path, File(root, "one.zip").path)
        ZipUtils.UnZipFolder(File(root, "one.zip").path, File(root, "one").apply { mkdirs() }.path)
        assertEquals("a", File(root, "one/a.txt").readText())

        val evil = File(root, "evil.zip")
        // An entry named ../escaped.txt would land beside the target folder.
        ZipOutputStream(FileOutputStream(evil)).use {
            it.putNextEntry(ZipEntry("../escaped.txt"))
            it.write("x".toByteArray())
        }
        // The unpack must throw with "Zip Path Traversal" in its message and write nothing
        // outside.
        try {
            ZipUtils.UnZipFolder(evil.path, File(root, "target").path)
            fail("an entry outside the target was unpacked")
        } catch (e: Exception) {
            assertTrue(e.message!!.contains("Zip Path Traversal"))
        }
        assertFalse(File(root, "escaped.txt").exists())
    }

    @Test
    fun fileToolsDeleteCountFindAndKeepFiles() {
        val folder = File(root, "logs").apply { mkdirs() }
        listOf("a.log", "b.log", "keep.txt", "sub/c.log").forEach {
            File(folder, it).apply { parentFile!!.mkdirs() }.writeText(it)
        }
        val notTxt = FilenameFilter { _, name -> !name.endsWith(".txt") }
        // deleteFiles counts a.log, b.log and sub/c.log, going into sub, but keeps the emptied sub
        // folder.
        assertEquals(3L, FileUtils.deleteFiles(folder, notTxt))
        assertEquals(listOf("keep.txt", "sub"), folder.list()!!.sorted())

        File(folder, "LUT.png").writeText("lut")
        assertEquals("LUT.png", FileUtils.getFilterPath(folder.path)?.name)
        FileUtils.deleteFile(File(folder, "LUT.png").path)
        assertFalse(FileUtils.fileIsExists(File(folder, "LUT.png").path))
        // The File overload deletes a folder with its contents.
        FileUtils.deleteFile(folder)
        assertFalse(folder.exists())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val saved = File(root, "saved/state.txt").path
        FileUtils.saveFile("line1\nline2", saved)
        // getFile joins lines without their line breaks, so line1\nline2 reads back as line1line2.
        assertEquals("line1line2", FileUtils.getFile(saved))

        assertEquals("b.txt", FileUtils.getFileNameByPath("/a/b.txt"))
        // getExtensionName keeps the dot and takes only the part after the last one.
        assertEquals(".gz", FileUtils.getExtensionName("a.tar.gz"))
        assertEquals("a.tar", FileUtils.getFileNoExtensionName("a.tar.gz"))
        assertEquals("/a", FileUtils.getFileParentByPath("/a/b.txt"))
    }

    @Test
    fun urlToolsGiveExtensionMimeTypeAndOrigin() {
        // Query and fragment are dropped and the extension is lower-cased; a path without one
        // gives an empty string.
        assertEquals("js", MimeTypeMapUtils.getFileExtensionFromUrl("https://h5.example.com/a/App.JS?v=1.2#x.y"))
        assertEquals("", MimeTypeMapUtils.getFileExtensionFromUrl("https://h5.example.com/api/list"))
        assertEquals("text/css", MimeTypeMapUtils.getMimeTypeFromUrl("https://h5.example.com/s.css?v=1"))
        // A platform map without js: the shadow's cleared state is undone, as it outlives the test.
        val mimeTypes = shadowOf(MimeTypeMap.getSingleton())
        // With the platform map emptied, the js answer must come from MimeTypeMapUtils' own
        // fallback.
        mimeTypes.clearMappings()
        try {
            assertEquals("application/javascript", MimeTypeMapUtils.getMimeTypeFromUrl("https://h5.example.com/app.js"))
        } finally {
            ReflectionHelpers.setField(mimeTypes, "hasClearedMappings", false)
        }

        // The origin keeps scheme, host and any port, and drops path and query.
        assertEquals("https://h5.example.com:8443", NetUtils.getOriginUrl("https://h5.example.com:8443/a?b=c"))
        assertEquals("http://h5.example.com", NetUtils.getOriginUrl("http://h5.example.com/a"))
        // Multiple values join with ';' and an empty list gives an empty string.
        assertEquals(
            mapOf("Set-Cookie" to "a=1;b=2", "Empty" to ""),
            NetUtils.multimapToSingle(mapOf("Set-Cookie" to listOf("a=1", "b=2"), "Empty" to emptyList()))
        )
    }
}
