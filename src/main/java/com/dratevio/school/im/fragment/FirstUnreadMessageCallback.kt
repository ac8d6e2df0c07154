/*
 * Handles the lookup of a conversation's first unread message for a ChatFragment. On success it
 * stores the message and shows the unread banner when more than ten messages are unread and the
 * layout exists, then refreshes the unread UI. Success and error both end by clearing the
 * conversation's unread status.
 */
package com.dratevio.school.im.fragment

import io.rong.imkit.RongIM
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Message

/**
 * First unread message callback
 *
 */
class FirstUnreadMessageCallback(
        private val fragment: ChatFragment
): RongIMClient.ResultCallback<Message>() {

    override fun onSuccess(message: Message?) {
        fragment.firstUnreadMessage = message
        if (fragment.unReadCount > 10 && fragment.unreadMsgLayout != null && fragment.firstUnreadMessage != null) {
            fragment.showUnreadMsgLayout()
        }
        fragment.refreshUnreadUI()
        RongIM.getInstance().clearMessagesUnreadStatus(
                fragment.conversationType, fragment.targetId, null
        )
    }

    override fun onError(e: RongIMClient.ErrorCode) {
        RongIM.getInstance().clearMessagesUnreadStatus(
                fragment.conversationType, fragment.targetId, null
        )
    }
}
