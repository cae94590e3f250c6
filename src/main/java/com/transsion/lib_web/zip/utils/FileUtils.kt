/*
 * Static helpers for deleting files and directory trees, splitting path strings, reading and
 * writing text files on external storage, and summing file sizes. The recursive deletes walk depth
 * first, removing children before their parent because a non-empty directory cannot be deleted.
 * Exceptions are printed or swallowed rather than rethrown, so callers learn of a failure only
 * through return values. Reading and writing both do nothing unless external storage reports
 * MEDIA_MOUNTED.
 */
package com.transsion.lib_web.zip.utils

import android.os.Environment
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintStream

class FileUtils {

    /**
     * Deletes the whole subtree under the path, depth first, so each directory is already empty
     * when its own delete runs.
     */
    private fun deleteFolder(filePath: String) {
        if (TextUtils.isEmpty(filePath)) {
            return
        }
        try {
            val file = File(filePath)
            if (file.isDirectory) {
                val files = file.listFiles()
                for (subFile in files) {
                    val path = subFile.absolutePath
                    deleteFolder(path)
                }
            }
            file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Returns only the number of regular files deleted. Directories are never deleted. A
         * subdirectory is entered only if its own name passes the filter, because the same filter
         * is applied at every level. A null listing, from a non-directory or an I/O error, yields
         * 0.
         */
        fun deleteFiles(folder: File, filter: FilenameFilter?): Long {
            var deletedFiles: Long = 0
            try {
                val files = folder.listFiles(filter) ?: return deletedFiles
                for (file in files) {
                    if (file.isDirectory) {
                        deletedFiles += deleteFiles(file, filter)
                    } else if (file.isFile) {
                        if (file.delete()) deletedFiles++
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return deletedFiles
        }

        /**
         * Recursive delete of the file or tree. A null child listing is skipped, and any failure
         * is printed and the walk stops.
         */
        fun deleteFile(file: File) {
            try {
                if (file.isDirectory) {
                    val fileList = file.listFiles()
                    fileList?.forEach {
                        deleteFile(it)
                    }
                }
                file.delete()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns the first entry, in listFiles order, whose absolute path contains "LUT.png"
         * anywhere. It returns null for an empty path, a non-directory, an empty listing or no
         * match.
         */
        fun getFilterPath(path: String?): File? {
            if (!TextUtils.isEmpty(path)) {
                val dir = File(path)
                if (dir.isDirectory) {
                    val files = dir.listFiles()
                    if (files != null && files.isNotEmpty()) {
                        for (file in files) {
                            val path = file.absolutePath
                            if (path.contains("LUT.png")) {
                                return file
                            }
                        }
                    }
                }
            }
            return null
        }

        /**
         * Removes only a single file or an empty directory, because there is no recursion.
         * Failures are silently ignored.
         */
        fun deleteFile(path: String?) {
            if (path.isNullOrEmpty()) return
            try {
                val f = File(path)
                if (f.exists()) {
                    f.delete()
                }
            } catch (ignore: Exception) {

            }
        }

        fun fileIsExists(path: String?): Boolean {
            if (path.isNullOrEmpty()) return false
            val f = File(path)
            return f.exists()
        }

        /**
         * "/a/b.zip" gives "b.zip". A path with no slash, or whose only slash is at index 0 such
         * as "/b.zip", gives "".
         */
        fun getFileNameByPath(path: String): String {
            var filename = ""
            if (path.isNotEmpty()) {
                val slashIndex = path.lastIndexOf("/")
                if (slashIndex > 0) {
                    filename = path.substring(slashIndex + 1, path.length)
                }
            }
            return filename

        }

        /**
         * The result keeps the dot, so "a.tar.gz" gives ".gz". No dot, or a trailing dot as in
         * "a.", gives "".
         */
        fun getExtensionName(filename: String?): String {
            var extensionName = ""
            if (!filename.isNullOrEmpty()) {
                val dot = filename.lastIndexOf('.')
                if (dot > -1 && dot < filename.length - 1) {
                    extensionName = filename.substring(dot)
                }
            }
            return extensionName
        }

        /**
         * "a.tar.gz" gives "a.tar". A null input returns null, and a name with no dot or a
         * trailing dot comes back unchanged.
         */
        fun getFileNoExtensionName(f: String?): String? {
            var fileName = f
            if (!fileName.isNullOrEmpty()) {
                val dot = fileName.lastIndexOf('.')
                if (dot > -1 && dot < fileName.length - 1) {
                    fileName = fileName.substring(0, dot)
                }
            }
            return fileName
        }

        /**
         * "/a/b.zip" gives "/a", while "/b.zip" or "b.zip" gives "".
         */
        fun getFileParentByPath(path: String?): String {
            var parentPath = ""
            if (!path.isNullOrEmpty()) {
                val slashIndex = path.lastIndexOf("/")
                if (slashIndex > 0) {
                    parentPath = path.substring(0, slashIndex)
                }
            }
            return parentPath
        }

        /**
         * 写入文件中
         */
        fun saveFile(data: String?, filePath: String?) {
            if (filePath.isNullOrEmpty()) return
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return
            }
            val f = File(filePath)
            // Missing parent directories are created first so that opening the output stream can
            // succeed.
            if (!f.parentFile.exists()) {
                f.parentFile.mkdirs()
            }
            var out: PrintStream? = null
            try {
                // FileOutputStream truncates any existing content, so the file ends up holding
                // only data.
                out = PrintStream(FileOutputStream(f))
                out.print(data)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } finally {
                if (null != out) {
                    out.close()
                }
            }
        }

        /**
         * 读取文件
         */
        fun getFile(filePath: String?): String {
            if (filePath.isNullOrEmpty()) return ""
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return ""
            }
            val f = File(filePath)
            if (!f.exists()) {
                return ""
            }
            val sb = StringBuilder()
            var input: FileInputStream? = null
            var reader: BufferedReader? = null
            var line: String? = null
            try {
                input = FileInputStream(f)
                reader = BufferedReader(InputStreamReader(input))
                // readLine strips line terminators and they are not re-added, so "a\nb" on disk
                // comes back as "ab".
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Closing the underlying stream in finally runs whether or not reading failed.
                input?.close()
            }
            return sb.toString()
        }

        /**
         * 取得文件大小
         */
        private fun getFileSizes(f: File): Long {
            // Sums sizes over the whole subtree, so a directory contributes only the sizes of its
            // files.
            var size: Long = 0
            val flist = f.listFiles()
            for (i in flist.indices) {
                size = if (flist[i].isDirectory) {
                    size + getFileSizes(flist[i])
                } else {
                    size + getFileSize(flist[i])
                }
            }
            return size
        }

        /**
         * 取得文件大小
         */
        private fun getFileSize(f: File): Long {
            var size: Long = 0
            if (f.exists()) {
                val fis = FileInputStream(f)
                // The size is taken as the stream's available() count, widened to Long.
                size = fis.available().toLong()
            } else {
                // When the file is missing, an empty file is created and 0 is returned.
                f.createNewFile()
                Log.e("获取文件大小", "文件不存在!")
            }
            return size
        }

    }
}
