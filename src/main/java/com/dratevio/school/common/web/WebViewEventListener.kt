/*
 * Receives web view events such as title, progress, downloads, JS calls, URL loading, page start
 * and finish, and load errors. Every method has an empty body or returns false by default, so an
 * implementer overrides only the events it cares about.
 */
package com.dratevio.school.common.web

import android.graphics.Bitmap

interface WebViewEventListener {
    fun onReceivedTitle(title: String) {}
    fun onProgressChange(progress: Int) {}
    fun onDownload(
        url: String, userAgent: String, contentDisposition: String,
        mimeType: String, contentLength: Long
    ): Boolean {
        return false
    }

    fun jsCallJava(jsonParam: String) {}
    fun shouldOverrideUrlLoading(url: String): Boolean {
        return false
    }

    fun onPageStarted(url: String, favicon: Bitmap?) {}
    fun onPageFinished(url: String) {}
    fun onLoadError() {}
}
