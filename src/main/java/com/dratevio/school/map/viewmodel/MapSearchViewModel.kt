/*
 * Runs paged, city-limited AMap keyword searches for points of interest and publishes each page
 * through LiveData. searchPoi asks for page 1 on refresh or the page after the last one received,
 * then starts an asynchronous search with this object as listener. onPoiSearched records that page
 * and posts the items, or null with noMoreData set.
 */
package com.dratevio.school.map.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.amap.api.services.core.AMapException
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.dratevio.school.base.viewmodel.BaseViewModel

/**
 * 地图搜索 ViewModel
 */
class MapSearchViewModel : BaseViewModel(), PoiSearch.OnPoiSearchListener {
    companion object {
        private const val TAG = "MapSearchViewModel"
    }

    /**
     * Last page number reported by a successful search; 0 before any, so a first non-refresh call
     * asks for page 1.
     */
    private var currentPage = 0

    internal val searchResultLiveData = MutableLiveData<List<PoiItem>?>()
    internal var isNewSearch = true
    internal var noMoreData = false

    fun searchPoi(
        context: Context,
        refresh: Boolean,
        city: String,
        keyWord: String = ""
    ) {
        isNewSearch = refresh
        // Example: after page 2 has arrived, a load-more call asks for page 3.
        val page = if (refresh) 1 else currentPage + 1

        val query = PoiSearch.Query(keyWord, "", city).apply {
            pageNum = page
            pageSize = MapViewModel.PAGE_SIZE
            cityLimit = true
            isDistanceSort = true
        }

        val poiSearch = PoiSearch(context, query)

        poiSearch.setOnPoiSearchListener(this)

        poiSearch.searchPOIAsyn()
    }

    override fun onPoiSearched(result: PoiResult?, errorCode: Int) {
        if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
            // Taken from the result, so the page only advances when a search succeeds.
            currentPage = result?.query?.pageNum ?: 0
            if (result?.query != null) {
                var poiItems = result.pois
                if (!poiItems.isNullOrEmpty()) {
                    searchResultLiveData.value = poiItems
                    // A full page of 20 leaves noMoreData false; 13 items set it true.
                    noMoreData = poiItems.size < MapViewModel.PAGE_SIZE
                } else {
                    noMoreData = true
                    searchResultLiveData.value = null
                }
            } else {
                noMoreData = true
                searchResultLiveData.value = null
            }
        } else {
            // Failures leave currentPage and searchResultLiveData unchanged.
            throwableLiveData.value = Exception("查询失败，错误码：$errorCode")
        }
    }

    override fun onPoiItemSearched(item: PoiItem?, errorCode: Int) {

    }
}
