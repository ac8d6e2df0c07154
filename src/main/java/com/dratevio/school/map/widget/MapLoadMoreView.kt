package com.dratevio.school.map.widget

import com.chad.library.adapter.base.loadmore.LoadMoreView
import com.dratevio.school.common.R

/**
 * Footer of the place search list: loading, failed, no more.
 */
class MapLoadMoreView : LoadMoreView() {
    override fun getLayoutId() = R.layout.map_view_load_more

    override fun getLoadingViewId() = R.id.load_more_loading_view

    override fun getLoadFailViewId() = R.id.load_more_load_fail_view

    override fun getLoadEndViewId() = R.id.load_more_load_end_view
}
