/*
 * Forwards a local history query's result to an optional IHistoryDataResultCallback. On error it
 * logs the code and message under the ChatFragment tag and passes null, so the receiver sees a
 * failure as a null list.
 */
package com.dratevio.school.im.fragment

import io.rong.imkit.fragment.IHistoryDataResultCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import timber.log.Timber

/**
 * History message callback
 *
 */
class HistoryMessageCallback(
        private val callback: IHistoryDataResultCallback<List<Message>>?
) : RongIMClient.ResultCallback<List<Message>>() {

    override fun onSuccess(messages: List<Message>?) {
        callback?.onResult(messages)
    }

    override fun onError(e: RongIMClient.ErrorCode) {
        Timber.tag("ChatFragment").e("getHistoryMessages code = %d, msg = %s", e.value, e.message)
        callback?.onResult(null)
    }
}
