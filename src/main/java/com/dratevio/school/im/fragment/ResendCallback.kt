/*
 * Handles a Boolean result for the message at a given adapter position.
 */
package com.dratevio.school.im.fragment

import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

/**
 * Resend callback
 *
 */
class ResendCallback(
        private val fragment: ChatFragment,
        private val position: Int,
        private val data: Message
) : RongIMClient.ResultCallback<Boolean>() {

    override fun onSuccess(succeeded: Boolean) {
        if (succeeded) {
            fragment.messageAdapter?.remove(position)
            // Only on a true result: the item at position is removed, data's messageId is zeroed
            // and data goes to onResendItemClick. False and errors do nothing.
            data.messageId = 0
            fragment.onResendItemClick(data)
        }
    }

    override fun onError(e: RongIMClient.ErrorCode) = Unit
}
