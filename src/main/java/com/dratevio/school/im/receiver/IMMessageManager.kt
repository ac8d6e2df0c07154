package com.dratevio.school.im.receiver

import android.content.Context
import android.graphics.RectF
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.rong.imkit.RongIM
import io.rong.imkit.manager.IUnReadMessageObserver
import io.rong.imlib.model.Conversation

/**
 * Hands the IM unread count (private and group chats) and the IM tab's guide request to the observers.
 */
object IMMessageManager : IUnReadMessageObserver {

    var msgUnReadCount = 0
        private set

    private val observers = mutableListOf<IMMessageObserver>()

    fun postMessageUnreadCountChanged(context: Context, count: Int) {
        msgUnReadCount = if (count < 0) 0 else count
        observers.toList().forEach { it.onUnReadCountChanged(msgUnReadCount) }
    }

    fun postShowGuideView(scanButton: RectF, groupButton: RectF) {
        observers.toList().forEach { it.onShowGuideView(scanButton, groupButton) }
    }

    /**
     * The observer is dropped when its owner is destroyed; the first observer starts the count from the IM kit.
     */
    fun addObserver(owner: LifecycleOwner, observer: IMMessageObserver) {
        if (observers.isEmpty()) {
            RongIM.getInstance().addUnReadMessageCountChangedObserver(
                this, Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP
            )
        }
        observers.add(observer)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) removeObserver(observer)
        })
    }

    fun removeObserver(observer: IMMessageObserver) {
        observers.remove(observer)
        if (observers.isEmpty()) RongIM.getInstance().removeUnReadMessageCountChangedObserver(this)
    }

    override fun onCountChanged(count: Int) {
        msgUnReadCount = count
        observers.toList().forEach { it.onUnReadCountChanged(count) }
    }

    interface IMMessageObserver {
        fun onUnReadCountChanged(count: Int)

        fun onShowGuideView(scanButton: RectF, groupButton: RectF)
    }
}
