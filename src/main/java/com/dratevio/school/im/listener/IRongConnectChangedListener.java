/*
 * Callbacks for changes in the chat connection state; each method has an empty default body, so an
 * implementer overrides only the events it handles.
 */
package com.dratevio.school.im.listener;

public interface IRongConnectChangedListener {
    /**
     * 已经连接服务器
     */
    default void onConnected() {

    }

    /**
     * 正在连接服务器
     */
    default void onConnecting() {

    }

    /**
     * 连接断开
     */
    default void onDisconnected() {

    }

    /**
     * 当前用户被踢下线
     */
    default void onKickedOffLineByOtherClient() {

    }

    /**
     * 网络不可用
     */
    default void onNetworkInvalidate() {

    }
}
