package com.dortaria.android.library.base.viewmodel

/**
 * 请求数据的类型
 */
enum class RequestType {
    /**
     * 下拉刷新类型
     */
    TYPE_REFRESH,
    /**
     * 上拉加载更多类型
     */
    TYPE_LOAD_MORE;
}
