/*
 * Reads a user id from the intent and passes it to the Weex page it renders as params.id, along
 * with a fixed source value of 3.
 */
package com.dratevio.school.im.activity

import com.dratevio.school.weex.WeexActivity

class AddFriendActivity : WeexActivity() {

    private var userId: String = ""

    override fun initIntentData() {
        super.initIntentData()
        val userId = intent.getStringExtra("user_id")
        // A missing or empty user_id throws IllegalArgumentException here, before any rendering
        // starts.
        requireNotNull(userId) {
            "user_id cannot be null"
        }
        this.userId = userId
        require(this.userId.isNotEmpty()) {
            "user_id cannot be empty"
        }
    }

    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        super.onCreateRenderSuccessCallbackObject(params)
        val paramsValue = params["params"]
        // Keeps any params the base class already set and adds id and source; a non-map value is
        // replaced by a new map.
        val paramsMap = if (paramsValue is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            paramsValue as Map<String, Any>
        } else {
            emptyMap()
        }.toMutableMap()
        paramsMap["id"] = userId
        paramsMap["source"] = 3
        params["params"] = paramsMap
    }
}
