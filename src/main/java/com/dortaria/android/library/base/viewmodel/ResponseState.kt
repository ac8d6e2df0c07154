/*
 * States that a refresh or load-more flow can report through BaseViewModel.responseStateData.
 * There are in-progress and success states for each direction, an empty state, two no-more
 * variants that differ only in whether the footer hides, and two kinds of error.
 */
package com.dortaria.android.library.base.viewmodel

enum class ResponseState {
    /**
     * 下拉刷新中
     */
    TYPE_REFRESHING,
    /**
     * 下拉刷新成功
     */
    TYPE_REFRESHING_SUCCESS,

    /**
     * 空状态
     */
    TYPE_EMPTY,

    /**
     * 上拉加载中
     */
    TYPE_LOADING,
    /**
     * 上拉加载更多成功
     */
    TYPE_LOADING_SUCCESS,

    /**
     * 没有更多状态，footer隐藏
     */
    TYPE_NO_MORE_AND_GONE_VIEW,
    /**
     * 没有更多状态，footer不隐藏
     */
    TYPE_NO_MORE,
    /**
     * 加载出错状态
     */
    TYPE_ERROR,
    /**
     * 加载网络出错状态
     */
    TYPE_NET_ERROR

}
