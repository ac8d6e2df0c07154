/*
 * Keeps the fragment's saved read-receipt status in step with the result of sending a receipt for
 * one conversation.
 */
package com.dratevio.school.im.fragment

import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.Message
import timber.log.Timber

/**
 * Read receipt send callback
 *
 */
class ReadReceiptSendCallback(

        private val fragment: ChatFragment,
        private val conversation: Conversation

) : IRongCallback.ISendMessageCallback {

    override fun onAttached(message: Message) = Unit

    override fun onSuccess(message: Message) {
        fragment.removeSendReadReceiptStatusToSp()
    }

    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) {
        Timber.tag("ChatFragment")
                .e(
                        "sendReadReceiptMessage code = %d, msg = %s",
                        errorCode.value,
                        errorCode.message
                )
        // A failed send saves true with the conversation's sentTime through the fragment, while a
        // successful send removes the saved status; the attach step is ignored.
        fragment.saveSendReadReceiptStatusToSp(true, conversation.sentTime)
    }
}
