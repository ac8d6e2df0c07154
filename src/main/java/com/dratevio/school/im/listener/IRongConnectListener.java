package com.dratevio.school.im.listener;

/**
 * No defaults here: every implementer must handle success, failure and token expiry.
 */
public interface IRongConnectListener {
    /**
     * 成功
     *
     * @param userId
     */
    void success(String userId);

    /**
     * 失败
     */
    void fail();

    /**
     * token 过期需要刷新
     */
    void tokenInvalidate();
}
