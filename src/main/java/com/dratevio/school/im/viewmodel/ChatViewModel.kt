/*
 * Fetches a school's group-chat toolbox list and publishes it once, wrapped in Event, to the chat
 * screen; on failure the error is logged and posted to throwableLiveData from the base view model.
 */
package com.dratevio.school.im.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.response.ToolKitListResponse
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.weex.utils.Event
import timber.log.Timber

class ChatViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "ChatViewModel"
    }

    private val functionList = MutableLiveData<Event<List<ToolKitListResponse.DataBean.ItemBean>>>()

    // 群聊工具箱
    val functionListLiveData: LiveData<Event<List<ToolKitListResponse.DataBean.ItemBean>>> = functionList

    /**
     * 获取学校的群聊工具箱列表
     */
    fun initFunctionList(schoolId: String) {
        // Work runs on io and results come back on the main thread, so value can be set directly;
        // an unsuccessful answer becomes an error in the second lambda.
        XRetrofitManager.Get()[IMService::class.java]
            .getToolKitList(schoolId, accessToken = GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.applyDefaultSchedulers())
            .map { ResponseHandler.handleResponse(it) }
            .subscribe({
                // Null items become an empty list.
                functionList.value = Event(it.items ?: emptyList())
            }, {
                Timber.tag(TAG).e(it)
                throwableLiveData.value = it
            })
    }
}
