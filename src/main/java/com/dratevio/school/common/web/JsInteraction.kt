package com.dratevio.school.common.web

import android.webkit.JavascriptInterface

/**
 * Object a page reaches as window.jsInterface: handleNotify hands its JSON to the listener.
 */
class JsInteraction(private val listener: WebViewEventListener) {

    @JavascriptInterface
    fun handleNotify(jsonParam: String) {
        listener.jsCallJava(jsonParam)
    }
}
