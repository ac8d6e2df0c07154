/*
 * Forwards history results to the optional callback the same way HistoryMessageCallback does, then
 * updates the fragment's indexMessageTime.
 */
package com.dratevio.school.im.fragment

import io.rong.imkit.fragment.IHistoryDataResultCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message
import timber.log.Timber

/**
 * History message with time callback
 *
 */
class HistoryMessageWithTimeCallback(
        private val callback: IHistoryDataResultCallback<List<Message>>?,
        private val fragment: ChatFragment
) : RongIMClient.ResultCallback<List<Message>>() {

    override fun onSuccess(messages: List<Message>?) {
        callback?.onResult(messages)
        // indexMessageTime becomes the first message's sentTime only when the list is non-empty
        // and hasMoreLocalMessagesDown is true; otherwise, and on error, it resets to 0. The
        // result is forwarded before this update.
        fragment.indexMessageTime = if (messages != null && messages.size > 0) {
            if (fragment.hasMoreLocalMessagesDown) messages[0].sentTime else 0
        } else {
            0
        }
    }

    override fun onError(e: RongIMClient.ErrorCode) {
        Timber.tag("ChatFragment").e("getHistoryMessages code = %d, msg = %s", e.value, e.message)
        callback?.onResult(null)
        fragment.indexMessageTime = 0
    }
}
