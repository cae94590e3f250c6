// Stand-in for the app's network library (com.tn.lib.net), which can't be had: only what lib_web calls.
package com.tn.lib.net.bean

/**
 * A config server reply; data is what its JSON holds under "data".
 */
class BaseDto<T>(val data: T? = null)
