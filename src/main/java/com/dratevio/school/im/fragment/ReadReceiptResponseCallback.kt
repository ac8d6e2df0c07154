/*
 * Completes a read-receipt response. On success it marks the UI message's receipt info as
 * responded, skipping silently if the message or its receipt info is null; on failure it only logs
 * the error code and message.
 */
package com.dratevio.school.im.fragment

import io.rong.imkit.model.UIMessage
import io.rong.imlib.RongIMClient
import timber.log.Timber

/**
 * Read receipt response callback
 *
 */
class ReadReceiptResponseCallback(private val uiMessage: UIMessage?) : RongIMClient.OperationCallback() {

    override fun onSuccess() {
        uiMessage?.readReceiptInfo?.setHasRespond(true)
    }

    override fun onError(errorCode: RongIMClient.ErrorCode) {
        Timber.tag("ChatFragment")
                .e(
                        "sendReadReceiptResponse failed, code = %d, msg = %s",
                        errorCode.value,
                        errorCode.message
                )
    }
}
