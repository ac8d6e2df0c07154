/*
 * Runs two searches for the IM search screen: a RongIM search over private and group
 * conversations, and a server search through IMService. Each search publishes its result on its
 * own LiveData. sealSearch also drives the request-type, response-state and throwable LiveData
 * from BaseViewModel.
 */
package com.dratevio.school.im.viewmodel

import androidx.lifecycle.MutableLiveData
import com.dortaria.android.library.base.viewmodel.RequestType
import com.dortaria.android.library.base.viewmodel.ResponseState
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.activity.SealSearchActivity
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.response.SearchListResponse
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import io.rong.imlib.RongIMClient
import io.rong.imlib.model.Conversation
import io.rong.imlib.model.SearchConversationResult
import timber.log.Timber
import java.lang.ref.WeakReference

class MsgContentViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "MsgContentViewModel"
    }

    // 搜索列表response liveData
    val searchListResponseData: MutableLiveData<SearchListResponse> = MutableLiveData()

    /**
     * Filled by searchConversationResult with the conversations whose text messages match the
     * current search text.
     */
    val searchConversationLiveData: MutableLiveData<List<SearchConversationResult>> = MutableLiveData()

    /**
     * 搜索会话内容
     */
    fun searchConversationResult(response: SearchListResponse) {
        // 弱引用持有liveData，回调不延长其生命周期
        val weakReferenceLiveData = WeakReference(searchConversationLiveData)
        // The search text is read from SealSearchActivity.sContent, not from the argument. Only
        // "RC:TxtMsg" messages in private and group conversations are searched.
        RongIMClient.getInstance().searchConversations(
            SealSearchActivity.sContent,
            arrayOf(Conversation.ConversationType.PRIVATE, Conversation.ConversationType.GROUP),
            arrayOf("RC:TxtMsg"),
            object : RongIMClient.ResultCallback<List<SearchConversationResult>>() {
                override fun onSuccess(result: List<SearchConversationResult>) {
                    // postValue works from any thread. Nothing is posted once the LiveData behind
                    // the weak reference has been collected.
                    weakReferenceLiveData.get()?.postValue(result)
                }

                override fun onError(e: RongIMClient.ErrorCode) {
                    // Errors are only logged, so searchConversationLiveData keeps its previous
                    // value.
                    Timber.tag("SealSearchActivity").e("错误码: %d, 错误内容: %s", e.value, e.message)
                }
            })
    }

    /**
     * 搜索接口
     */
    fun sealSearch(keyword: String, type: Int) {
        // Marks the request as a refresh before it starts, so observers can pair it with the
        // success or error state set below.
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        XRetrofitManager.Get()[IMService::class.java]
            .sealSearch(keyword, type, GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.applyDefaultSchedulers())
            .map { response ->
                return@map ResponseHandler.handleBaseResponse(response)
            }.subscribe({ response ->
                responseStateLiveData.value = ResponseState.TYPE_REFRESHING_SUCCESS
                // The state is set before the data, so observers of the state see success before
                // searchListResponseData changes.
                searchListResponseData.value = response.data as SearchListResponse
            }, { e ->
                Timber.tag(TAG).e(e)
                // On failure both the error state and the throwable are set, while
                // searchListResponseData keeps its last value.
                responseStateLiveData.value = ResponseState.TYPE_ERROR
                throwableLiveData.value = e
            })
    }
}
