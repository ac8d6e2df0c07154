/*
 * Send callback whose three methods do nothing, so a message sent with it gets no follow-up on
 * attach, success or failure.
 */
package com.dratevio.school.im.fragment

import io.rong.imlib.IRongCallback
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

/**
 * Init fragment send callback
 *
 */
class InitFragmentSendCallback : IRongCallback.ISendMessageCallback {

    override fun onAttached(message: Message) = Unit

    override fun onSuccess(message: Message) = Unit

    override fun onError(message: Message, errorCode: RongIMClient.ErrorCode) = Unit
}
