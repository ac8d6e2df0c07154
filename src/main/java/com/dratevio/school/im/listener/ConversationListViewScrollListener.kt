package com.dratevio.school.im.listener

/**
 * ListVIew滑动监听器
 */
interface ConversationListViewScrollListener {

    /**
     * 列表开始以及滑动中会回调
     */
    fun onScroll()
}
