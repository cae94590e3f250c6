/*
 * Keeps a mutable set of extensions a loader may cache, seeded with page, script, style, image and
 * font types, next to two fixed sets that only classify a request as HTML or media.
 */
package com.transsion.lib_web.zip.loader

/**
 * Which file extensions (lower case, no dot, as MimeTypeMapUtils gives them) a loader may cache.
 */
class CacheExtensionConfig {

    private val cacheExtensions = hashSetOf(
        "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "webp", "bmp", "ico", "svg",
        "ttf", "otf", "woff", "woff2", "eot", "swf"
    )

    /**
     * Both editors return this for chaining; a duplicate add or a missing remove changes nothing.
     */
    fun addExtension(extension: String): CacheExtensionConfig {
        cacheExtensions.add(extension)
        return this
    }

    fun removeExtension(extension: String): CacheExtensionConfig {
        cacheExtensions.remove(extension)
        return this
    }

    /**
     * isHtml and isMedia read only the fixed sets, so edits to cacheExtensions never affect them.
     */
    fun isHtml(extension: String): Boolean = extension in HTML

    fun isMedia(extension: String): Boolean = extension in MEDIA

    fun canCache(extension: String): Boolean = extension in cacheExtensions

    companion object {
        private val HTML = setOf("html", "htm")

        // Audio and video are streamed by the WebView itself and never intercepted.
        private val MEDIA = setOf("mp3", "mp4", "m4a", "aac", "wav", "ogg", "webm", "3gp", "avi", "mkv", "flv", "mov")
    }
}
