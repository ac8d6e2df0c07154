package com.dratevio.school.im.listener;

/**
 * Every default returns false, so an implementer overriding one method leaves the others returning
 * false.
 */
public interface IRongConversationClickListener {
    /**
     * 点击头像
     *
     * @param userId
     * @param nickname
     * @return
     */
    default boolean onClickAvatar(String userId, String nickname) {
        return false;
    }

    /**
     * 长按头像
     *
     * @param userId
     * @param nickname
     * @return
     */
    default boolean onLongClickAvatar(String userId, String nickname) {
        return false;
    }

    /**
     * 点击消息
     *
     * @param userId
     * @param nickname
     * @return
     */
    default boolean onClickMsg(String userId, String nickname) {
        return false;
    }

    /**
     * 长按消息
     *
     * @param userId
     * @param nickname
     * @return
     */
    default boolean onLongClickMsg(String userId, String nickname) {
        return false;
    }

    /**
     * 点击消息链接
     *
     * @param url
     * @param title
     * @return
     */
    default boolean onClickLinkMsg(String url, String title) {
        // Unlike the others, this takes a link url and title rather than a user.
        return false;
    }
}
