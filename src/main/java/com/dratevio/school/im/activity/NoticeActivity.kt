/*
 * Weex screen that takes role, welcome text and school URL from the intent and passes them to the
 * rendered page under "params" in the render-success callback data.
 */
package com.dratevio.school.im.activity

import com.dratevio.school.weex.WeexActivity

class NoticeActivity : WeexActivity() {
    private var schoolUrl: String? = ""
    private var welcomeContent: String? = ""
    private var role: String = ""

    override fun initIntentData() {
        super.initIntentData()
        // Role falls back to "parent" when absent, while the other two may stay null.
        role = intent?.getStringExtra("role") ?: "parent"
        welcomeContent = intent?.getStringExtra("welcomeContent")
        schoolUrl = intent?.getStringExtra("schoolUrl")
    }

    override fun onCreateRenderSuccessCallbackObject(callbackData: MutableMap<String, Any>) {
        super.onCreateRenderSuccessCallbackObject(callbackData)
        callbackData["params"] = mapOf(
            "role" to role,
            "welcomeContent" to welcomeContent,
            "schoolUrl" to schoolUrl
        )
    }
}
