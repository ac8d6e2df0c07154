package com.dratevio.school.im.listener;

/**
 * Each callback gets only an id string; every default returns false, so unhandled events report
 * false.
 */
public interface IRongConversationListClickListener {
    /**
     * 点击 item
     *
     * @param id
     * @return
     */
    default boolean onClickItem(String id) {
        return false;
    }

    /**
     * 点击头像
     *
     * @param id
     * @return
     */
    default boolean onClickAvatar(String id) {
        return false;
    }

    /**
     * 长按 item
     *
     * @param id
     * @return
     */
    default boolean onLongClickItem(String id) {
        return false;
    }

    /**
     * 长按头像
     *
     * @param id
     * @return
     */
    default boolean onLongClickAvatar(String id) {
        return false;
    }
}
