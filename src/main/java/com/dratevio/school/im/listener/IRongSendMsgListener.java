/*
 * Callbacks for message send progress; both do nothing by default.
 */
package com.dratevio.school.im.listener;

public interface IRongSendMsgListener {
    /**
     * 发送中
     */
    default void onSend() {

    }

    /**
     * 已发送
     */
    default void onSent() {

    }
}
