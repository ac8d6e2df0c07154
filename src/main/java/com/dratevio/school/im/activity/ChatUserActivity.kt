/*
 * Passes the intent's target_id to the Weex page it renders as params.id.
 */
package com.dratevio.school.im.activity

import com.dratevio.school.weex.WeexActivity
import java.util.LinkedHashMap

class ChatUserActivity : WeexActivity() {

    private var id: String = ""

    override fun initIntentData() {
        super.initIntentData()
        val id = intent.getStringExtra("target_id")
        // Only a missing id throws here; an empty string is accepted.
        requireNotNull(id) {
            "targetId cannot be null or empty"
        }
        this.id = id
    }

    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        super.onCreateRenderSuccessCallbackObject(params)
        // A new map replaces whatever params the base class set, so only id reaches the page.
        val paramsMap: MutableMap<String, Any> = LinkedHashMap()
        paramsMap["id"] = id
        params["params"] = paramsMap
    }
}
