/*
 * Single-method callback that takes an unread count, so a lambda can implement it.
 */
package com.dratevio.school.im.listener;

public interface IRongUnreadMsgListener {
    /**
     * 处理未读消息
     *
     * @param unreadCount
     */
    void onUnreadCount(int unreadCount);
}
