/*
 * When an animation ends, moves the fragment's chat list to its first unread message, or reloads
 * history from that message when it is not in the adapter.
 */
package com.dratevio.school.im.fragment

import android.view.animation.Animation
import io.rong.imkit.widget.AutoRefreshListView
import timber.log.Timber

/**
 * Scroll to unread animation listener
 *
 */
class ScrollToUnreadAnimationListener(
        private val fragment: ChatFragment
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) = Unit

    override fun onAnimationRepeat(animation: Animation) = Unit

    override fun onAnimationEnd(animation: Animation) {
        if (fragment.firstUnreadMessage == null) {
            Timber.tag("ChatFragment").e("firstUnreadMessage is null")
            return
        }
        // Stores the unread message's sentTime as indexMessageTime. A null message, a null message
        // id or a null adapter result ends the handler silently.
        fragment.indexMessageTime = fragment.firstUnreadMessage?.sentTime ?: return

        val index = fragment.messageAdapter?.findPosition(
                fragment.firstUnreadMessage?.messageId?.toLong() ?: return
        ) ?: return

        // Index 0 is selected directly, and a positive index one row earlier; for example, index 5
        // selects row 4.
        if (index == 0) {
            fragment.autoRefreshListView?.setSelection(index)
        } else if (index > 0) {
            fragment.autoRefreshListView?.setSelection(index - 1)
        } else {
            // For any negative index it sets isClickUnread, clears the adapter and calls
            // getHistoryMessage from the unread message's id with 10, END mode and 2.
            fragment.isClickUnread = true
            fragment.messageAdapter?.clear()
            fragment.getHistoryMessage(
                    fragment.conversationType,
                    fragment.targetId,
                    10,
                    AutoRefreshListView.Mode.END,
                    2,
                    fragment.firstUnreadMessage?.messageId ?: return
            )
        }
    }
}
