/*
 * Receives a notice's content, school_id, type, title and nativeID from the launching intent. Once
 * the page render succeeds, it passes them to the page as one map under the "params" key. Missing
 * content, type and title stay null, while school_id and nativeID become empty strings.
 */
package com.dratevio.school.weex

import android.content.Intent

class NoticeReleaseActivity : WeexActivity() {

    private var content: String? = ""

    private var schoolId: String = ""

    private var type: String? = ""

    private var title: String? = ""

    private var nativeID: String = ""

    override fun initIntentData() {
        super.initIntentData()
        content = intent?.getStringExtra("content")
        schoolId = intent?.getStringExtra("school_id").orEmpty()
        type = intent?.getStringExtra("type")
        title = intent?.getStringExtra("title")
        nativeID = intent?.getStringExtra("nativeID").orEmpty()
    }

    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        super.onCreateRenderSuccessCallbackObject(params)
        params["params"] = mapOf(
            Pair("content", content),
            Pair("school_id", schoolId),
            Pair("type", type),
            Pair("title", title),
            Pair("nativeID", nativeID)
        )
    }
}
