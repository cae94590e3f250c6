/*
 * Names the string keys under which web page options such as URL, bar visibility, margin, header
 * and nested scrolling are passed.
 */
package com.transsion.lib_web

object WebConstant {
    const val FIELD_URL = "url"
    const val FIELD_LOAD_URL_ONLY = "load_url_only"
    const val FIELD_TOOL_BAR_HIDDEN="tool_bar_hidden"
    const val FIELD_STATUS_BAR_HIDDEN="tool_status_bar_hidden"

    const val BOTTOM_MARGIN="bottom_margin"

    const val NEED_HEADER="need_header"// 是否需要header
    const val HEADER_BG="header_GB"
    const val TAB_CODE="tab_code"
    const val NESTED_SCROLL_INTERCEPT="nested_scroll_intercept"
}
