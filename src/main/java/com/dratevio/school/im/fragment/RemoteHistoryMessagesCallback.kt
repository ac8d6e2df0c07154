/*
 * Passes a remote history fetch result straight to the optional callback. On error it logs the
 * code and message under the ChatFragment tag and delivers null, so a failure reaches the receiver
 * as a null list.
 */
package com.dratevio.school.im.fragment

import io.rong.imkit.fragment.IHistoryDataResultCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import timber.log.Timber

/**
 * Remote history messages callback
 *
 */
class RemoteHistoryMessagesCallback(private val callback: IHistoryDataResultCallback<List<Message>>?) : RongIMClient.ResultCallback<List<Message>>() {

    override fun onSuccess(messages: List<Message>?) {
        callback?.onResult(messages)
    }

    override fun onError(e: RongIMClient.ErrorCode) {
        Timber.tag("ChatFragment").e(
                "getRemoteHistoryMessages code = %d, msg = %s",
                e.value,
                e.message
        )
        callback?.onResult(null)
    }
}
