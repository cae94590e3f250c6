/*
 * Declares an empty class with no members, state or behavior.
 */
package com.transsion.lib_web.zip.loader

class WebViewAssetLoader
