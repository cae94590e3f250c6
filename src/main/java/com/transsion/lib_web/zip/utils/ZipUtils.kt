/*
 * Packs a file or directory tree into a zip archive and extracts archives back to disk, using the
 * Apache Ant zip classes so entry names can be written and read as GBK. The public zip and zipFile
 * methods open a file, buffer and zip output stream chain and pass it to the private recursive
 * zipFile, which names each entry by its path relative to basePath. unZip and UnZipFolder walk an
 * archive's entries, make directories and copy each file entry's bytes through a CACHE_SIZE
 * buffer. UnZipFolder first checks each target with ensureZipPathSafety. Each call opens and
 * closes its own streams, so calls share nothing but the constants.
 */
package com.transsion.lib_web.zip.utils

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import org.apache.tools.zip.ZipEntry
import org.apache.tools.zip.ZipFile
import org.apache.tools.zip.ZipOutputStream

object ZipUtils {
    /**
     * Bytes copied per read in every copy loop, and the output buffer size in both unzip methods.
     */
    private const val CACHE_SIZE = 1024

    /**
     * zip sets this on the output stream and both unzip methods pass it to ZipFile, so names
     * written by zip decode the same way on extraction.
     */
    private const val CHINESE_CHARSET = "GBK"

    /**
     * zip压缩
     *
     * @param sourceFolder   压缩文件夹
     * @param zipFilePath 生成的zip压缩文件保存路径
     * @throws Exception
     */
    @Throws(Exception::class)
    fun zip(sourceFolder: String?, zipFilePath: String?) {
        val out = FileOutputStream(zipFilePath)
        val bos = BufferedOutputStream(out)
        val zos = ZipOutputStream(bos)
        zos.setEncoding(CHINESE_CHARSET)
        val file = File(sourceFolder)
        // A directory is its own base, so its name is left out of the entries. A single file uses
        // its parent, so the entry is just its name. Example: "/a/web/x.js" inside folder "/a/web"
        // becomes "x.js", and file "/a/x.js" gives base "/a" and entry "x.js".
        val basePath = if (file.isDirectory) {
            file.path
        } else {
            file.parent
        }
        try {
            zipFile(file, basePath, zos)
            // Closing zos finishes the archive. out is closed in finally, so the file handle is
            // released even when compression throws.
            zos.closeEntry()
            zos.close()
            bos.close()
        } finally {
            out.close()
        }
    }

    /**
     * 压缩文件或文件夹
     *
     * @param inputFile 要压缩的文件
     * @param outputFile 压缩后保存的文件
     *
     * @throws Exception
     */
    @Throws(Exception::class)
    fun zipFile(inputFile: String?, basePath: String?, outputFile: String?): Int {
        // Same chain as zip, but no entry-name encoding is set and basePath comes from the caller.
        // It must be a leading part of inputFile's path, since the helper cuts its length plus one
        // separator from each path.
        val out = FileOutputStream(outputFile)
        val bos = BufferedOutputStream(out)
        val zos = ZipOutputStream(bos)
        val file = File(inputFile)
        try {
            zipFile(file, basePath, zos)
            zos.closeEntry()
            zos.close()
            bos.close()
        } finally {
            out.close()
        }
        // Always 0; failures surface only as exceptions.
        return 0
    }

    /***
     * @param parentFile
     * @param basePath 上层路径
     * @param zos
     * @throws Exception
     */
    @Throws(Exception::class)
    private fun zipFile(
        parentFile: File,
        basePath: String?,
        zos: ZipOutputStream
    ) {
        // A directory adds its direct children and recurses below them. A plain file adds only
        // itself.
        val files = if (parentFile.isDirectory) {
            parentFile.listFiles()
        } else {
            arrayOf(parentFile)
        }
        var pathName: String
        var fis: InputStream
        var bis: BufferedInputStream
        val cache = ByteArray(CACHE_SIZE)
        for (file in files) {
            if (file.isDirectory) {
                // The trailing "/" marks a directory entry, so empty folders are kept. Example:
                // base "/a/web" and "/a/web/img" give "img/".
                pathName = file.path.substring(basePath!!.length + 1) + "/"
                zos.putNextEntry(ZipEntry(pathName))
                // Recursing with the same basePath keeps full relative names such as
                // "img/logo.png".
                zipFile(file, basePath, zos)
            } else {
                pathName = file.path.substring(basePath!!.length + 1)
                fis = FileInputStream(file)
                bis = BufferedInputStream(fis)
                try {
                    zos.putNextEntry(ZipEntry(pathName))
                    while (true) {
                        // read returns -1 at end of file. Only nRead bytes are written, because
                        // the last read may fill the cache only partly.
                        val nRead = bis.read(cache, 0, CACHE_SIZE)
                        if (nRead == -1) {
                            break
                        }
                        zos.write(cache, 0, nRead)
                    }
                } finally {
                    // Each file's streams are closed in finally, even when writing the entry
                    // fails.
                    bis.close()
                    fis.close()
                }
            }
        }
    }

    /**
     * 解压缩zip
     *
     * @param zipFilePath 要解压缩的文件
     * @param destDir 要解压到的路径
     * @throws Exception
     */
    @Throws(Exception::class)
    fun unZip(zipFilePath: String?, destDir: String) {
        val zipFile = ZipFile(zipFilePath, CHINESE_CHARSET)
        val entries = zipFile.getEntries()
        var bis: BufferedInputStream
        var entry: ZipEntry?
        var length: Int
        //定义输入输出流对象
        //无论是目录还是文件，在压缩包中都是一个ZipEntry对象
        //每次读取一个压缩实体，并将其写到磁盘
        val cache = ByteArray(CACHE_SIZE)
        var fos: FileOutputStream
        var bos: BufferedOutputStream
        var entryName: String
        val sb = StringBuffer()
        try {
            while (entries.hasMoreElements()) {
                entry = entries.nextElement()
                // Only the part from the last "/" onward is kept, so folders are flattened:
                // "img/logo.png" becomes "/logo.png". A name with no slash stays whole, because
                // lastIndexOf's -1 is raised to 0.
                entryName = entry.getName().substring(
                    entry.getName().lastIndexOf("/").coerceAtLeast(0), entry.getName().length
                )
                if (entry.isDirectory()) {
                    //如果是目录，则需要在目标目录中也创建同样的目录
                    File(destDir + entryName).mkdirs()
                    continue
                } else {
                    // sb is cleared and reused for each entry to build destDir, separator and
                    // entryName.
                    bis = BufferedInputStream(zipFile.getInputStream(entry))
                    //获取ZipEntry对应的输入流
                    sb.delete(0, sb.length)
                    //将全路径的字符变成空字符
                    sb.append(destDir).append(File.separator).append(entryName)
                    //拼出全路径的字符串
                    val file = File(sb.toString())
                    //创建文件夹
                    val parent = file.parentFile
                    // Makes any missing parent folders before the output file is opened.
                    if (null != parent && !parent.exists()) {
                        parent.mkdirs()
                    }
                    fos = FileOutputStream(file)
                    bos = BufferedOutputStream(fos, CACHE_SIZE)
                    try {
                        //写入文件
                        while (true) {
                            length = bis.read(cache, 0, CACHE_SIZE)
                            if (length == -1) {
                                break
                            }
                            fos.write(cache, 0, length)
                        }
                        bos.flush()
                    } finally {
                        // Streams are closed for every entry, even when copying fails.
                        bos.close()
                        fos.close()
                        bis.close()
                    }
                    //关闭输入流
                }
            }
        } finally {
            // The archive is closed whether extraction finishes or throws.
            zipFile.close()
        }
    }

    /**
     * 判断是否遍历zip  防止目录穿越漏洞
     *
     * @param outputFile   解压输出文件
     * @param destDirectory 解压执行目录
     * @throws Exception
     */
    @Throws(Exception::class)
    fun ensureZipPathSafety(outputFile: File, destDirectory: String?) {
        // Canonical paths resolve "." and ".." parts. Example: dest "/d" with entry "../e"
        // resolves to "/e", which is neither "/d" nor under "/d/", so the method throws.
        val destDirCanonicalPath = File(destDirectory).canonicalPath
        val outputFilecanonicalPath = outputFile.canonicalPath
        // Adding the separator stops sibling folders from passing: "/d2/f" starts with "/d" but
        // not with "/d/".
        if (outputFilecanonicalPath != destDirCanonicalPath &&
            !outputFilecanonicalPath.startsWith(destDirCanonicalPath + File.separator)
        ) {
            val error = String.format("Found Zip Path Traversal Vulnerability with %s", outputFilecanonicalPath)
            throw Exception(error)
        }
    }

    @Throws(Exception::class)
    fun UnZipFolder(zipPath: String?, saveFilePath: String) {
        // Nullable holders let finally close whatever was opened before a failure.
        var zipFile: ZipFile? = null
        var ins: InputStream? = null
        var fos: FileOutputStream? = null
        var bos: BufferedOutputStream? = null
        try {
            zipFile = ZipFile(zipPath, CHINESE_CHARSET)
            val entries = zipFile.getEntries()
            var count = -1
            var filename: String
            var file: File? = null
            var ismkdir: Boolean
            var buf: ByteArray
            while (entries.hasMoreElements()) {
                buf = ByteArray(CACHE_SIZE)
                val entry = entries.nextElement()
                filename = entry.getName()
                ismkdir = false
                // A "/" in the name means the entry sits inside a folder that may need creating.
                if (filename.lastIndexOf("/") != -1) { //检查此文件是否带有文件夹
                    ismkdir = true
                }
                filename = saveFilePath + File.separator + filename
                // 防止目录穿越漏洞
                ensureZipPathSafety(File(filename), saveFilePath)
                if (entry.isDirectory()) { //如果是文件夹先创建
                    file = File(filename)
                    file.mkdirs()
                    continue
                }
                file = File(filename)
                if (!file.exists() && ismkdir) { //如果是目录先创建
                    // Cuts the path at its last "/". Example: save "/s" and entry "img/a.png" give
                    // "/s/img/a.png", so "/s/img" is created.
                    val parentPath = filename.substring(
                        0, filename.lastIndexOf(
                            "/"
                        )
                    )
                    File(parentPath).mkdirs()
                }
                file.createNewFile()
                ins = zipFile.getInputStream(entry)
                fos = FileOutputStream(file)
                bos = BufferedOutputStream(fos, CACHE_SIZE)
                // also stores each read's count so write uses it. The loop ends when read returns
                // -1.
                while (((ins.read(buf).also { count = it })) > -1) {
                    bos.write(buf, 0, count)
                }
                bos.flush()
                // Streams are closed per entry inside the loop. finally closes the last held
                // references again after the loop or on failure.
                bos.close()
                fos.close()
                ins.close()
            }
            zipFile.close()
        } catch (ioe: IOException) {
            // IOExceptions are rethrown unchanged. Other exceptions, such as the one from
            // ensureZipPathSafety, also propagate.
            throw ioe
        } finally {
            try {
                if (bos != null) {
                    bos.close()
                }
                if (fos != null) {
                    fos.close()
                }
                if (ins != null) {
                    ins.close()
                }
                if (zipFile != null) {
                    zipFile.close()
                }
            } catch (e: Exception) {
                // Failures while closing are only printed, so they never replace an exception
                // thrown from the try block.
                e.printStackTrace()
            }
        }
    }
}
