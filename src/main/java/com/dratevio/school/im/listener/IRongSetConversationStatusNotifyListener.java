/*
 * Result callback for setting do-not-disturb; both outcomes must be implemented.
 */
package com.dratevio.school.im.listener;

public interface IRongSetConversationStatusNotifyListener {
    /**
     * 设置免打扰成功
     */
    void onSuccess();

    /**
     * 设置免打扰失败
     */
    void onFail();
}
