/*
 * Loads IM group data and the school-based create-group setting, and exposes the results through
 * LiveData fields. initGroupList fetches the group list, stores it in ChatUserInfoHolder and emits
 * a conversation-refresh event whether the request succeeds or fails. updateCreateGroupStatus
 * reads the teacher and parent school lists cached in Weex storage. When both lists are empty, it
 * calls getSchoolInfo, which downloads the lists and rewrites that cache. Both paths end in
 * handleContractSchoolInfo, which posts a comma-joined school id string. getCreateGroupStatus
 * sends such a string to the server, posts the returned status and saves it in Weex storage under
 * "status".
 */
package com.dratevio.school.im.viewmodel

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.im.model.GroupInfoBean
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.PlatformService
import com.dratevio.school.im.service.response.ContractGroupResponse
import com.dratevio.school.im.service.response.GroupListResponse
import com.dratevio.school.im.service.response.SchoolInfoBean
import com.dratevio.school.im.service.response.SchoolInfoResponse
import com.dratevio.school.im.utils.ChatUserInfoHolder
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.utils.Event
import com.taobao.weex.WXSDKEngine
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 1、获取群组列表
 * 2、控制会话列表刷新
 * 3、获取是否开启创建群组的状态
 */
class IMViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "IMViewModel"
    }

    // 群组列表liveData
    val groupListLiveData: MutableLiveData<List<GroupInfoBean>> = MutableLiveData()

    // 是否刷新会话列表liveData
    val refreshConversationLiveData: MutableLiveData<Event<Boolean>> = MutableLiveData()

    // 联系人学校信息liveData
    val contractSchoolInfoLiveData: MutableLiveData<Event<String>> = MutableLiveData()

    // 获取是否开启创建群组liveData
    val enableContractGroupLiveData: MutableLiveData<Event<Int>> = MutableLiveData()

    /**
     * 初始化群组列表
     */
    fun initGroupList() {
        // Only the mapped DataBean reaches the success branch; an exception thrown by the request
        // or while mapping goes to the error branch below.
        XRetrofitManager.Get()[IMService::class.java]
            .getGroupList(GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.applyDefaultSchedulers())
            .map { response ->
                return@map ResponseHandler.handleResponse<GroupListResponse.DataBean>(response)
            }.subscribe({ dataBean ->
                ChatUserInfoHolder.setGroupList(dataBean.items)  // 存储群组信息
                // This uses value rather than postValue, so it relies on
                // RxHelper.applyDefaultSchedulers delivering on the main thread, as LiveData
                // requires for setValue.
                groupListLiveData.value = dataBean.items         // 发射群组列表数据
                refreshConversationLiveData.postValue(Event(true)) // 通知刷新会话列表
            }, { e ->
                Timber.tag(TAG).e(e)
                // A failure also emits an event, with false, so the conversation list is told
                // which way the request ended.
                refreshConversationLiveData.postValue(Event(false)) // 通知刷新会话列表
            })
    }

    /**
     * 更新创建群组状态
     */
    fun updateCreateGroupStatus() {
        // Runs on the IO dispatcher because the latch await below can block the thread for up to
        // two seconds.
        viewModelScope.launch(Dispatchers.IO) {
            // Both lists are reassigned from the storage callbacks. They stay empty when the
            // result is not "success" or the JSON fails to parse.
            var asTeacherList: List<SchoolInfoBean> = ArrayList()
            var asParentList: List<SchoolInfoBean> = ArrayList()
            // Each storage callback counts down once, so the await below waits for both reads.
            val latch = CountDownLatch(2)
            WXSDKEngine.getIWXStorageAdapter().getItem("asTeacher") { stringStringMap ->
                val getAsTeacher = stringStringMap["result"]
                if ("success" == getAsTeacher) {
                    // runCatching swallows parse errors, which leaves the list empty so that case
                    // falls through to the server fetch.
                    runCatching {
                        asTeacherList = Gson().fromJson<List<SchoolInfoBean>>(
                            stringStringMap["data"].toString(),
                            object : TypeToken<List<SchoolInfoBean>>() {

                            }.type
                        )
                    }
                }
                latch.countDown()
            }
            WXSDKEngine.getIWXStorageAdapter().getItem("asParent") { stringStringMap ->
                val getAsParent = stringStringMap["result"]
                if ("success" == getAsParent) {
                    runCatching {
                        asParentList = Gson().fromJson<List<SchoolInfoBean>>(
                            stringStringMap["data"].toString(),
                            object : TypeToken<List<SchoolInfoBean>>() {

                            }.type
                        )
                    }
                }
                latch.countDown()
            }
            // Waits at most two seconds. On a timeout the lists keep whatever the callbacks have
            // set so far, and runCatching ignores an interrupt.
            runCatching { latch.await(2, TimeUnit.SECONDS) }

            // An empty cache is treated as missing, so the server is asked and the cache
            // rewritten; otherwise the cached lists are used without a network call.
            if (asTeacherList.isEmpty() && asParentList.isEmpty()) {
                getSchoolInfo()
            } else {
                handleContractSchoolInfo(asTeacherList, asParentList)
            }
        }
    }

    /**
     * 处理联系人模块学校信息
     * @param asTeacherList 老师学校列表
     * @param asParentList 家长学校列表
     */
    private fun handleContractSchoolInfo(asTeacherList: List<SchoolInfoBean>, asParentList: List<SchoolInfoBean>) {
        // Example: teacher ids [A, B] and parent ids [B, C] build "A,B,C," here, which becomes
        // "A,B,C" once the trailing comma is cut.
        val builder = StringBuilder()
        for (bean in asTeacherList) {
            val schoolId = bean.school_id ?: continue
            builder.append(schoolId)
            builder.append(",")
        }
        for (bean in asParentList) {
            val schoolId = bean.school_id
            schoolId ?: continue
            // A parent id that is already present is skipped. Splitting "A,B," gives ["A", "B",
            // ""], so the check matches whole ids, not substrings.
            if (builder.split(",").contains(schoolId)) {
                continue
            }
            builder.append(schoolId)
            builder.append(",")
        }
        // Nothing is posted when no bean has a school id. postValue is used because callers run on
        // background threads.
        if (!TextUtils.isEmpty(builder.toString())) {
            // 去掉末尾的逗号
            contractSchoolInfoLiveData.postValue(
                Event(
                    builder.toString().take(builder.toString().length - 1)
                )
            )
        }
    }

    /**
     * 获取是否开启创建群组功能
     */
    fun getCreateGroupStatus(schoolIds: String) {
        // An empty id string makes no request and posts nothing.
        if (!TextUtils.isEmpty(schoolIds)) {
            XRetrofitManager.Get()[PlatformService::class.java]
                .getSchoolCreateGroup(schoolIds, GlobalTokenHolder.getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { response ->
                    ResponseHandler.handleBaseResponse(response)
                }.subscribe({ response ->
                    if (response is ContractGroupResponse) {
                        // A null data or status is posted as 0; responses of any other type are
                        // ignored.
                        enableContractGroupLiveData.postValue(Event(response.data?.status ?: 0))
                        val xStorage = WXSDKEngine.getIWXStorageAdapter()
                        // The status is stored as a string with no completion callback, so this
                        // write is not awaited.
                        xStorage.setItem("status", (response.data?.status ?: 0).toString(), null)
                    }
                }, { e ->
                    Timber.tag(TAG).e(e)
                })
        }
    }

    /**
     * 获取老师和家长的学校信息
     */
    fun getSchoolInfo() {
        XRetrofitManager.Get()[PlatformService::class.java].getSchoolInfo(
            GlobalTokenHolder.getAccessToken()
        ).subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map { response ->
                return@map ResponseHandler.handleResponse<SchoolInfoResponse.DataBean>(response)
            }.subscribe({ dataBean ->
                val latch = CountDownLatch(2)
                // Rewrites the cache that updateCreateGroupStatus reads, so later calls can skip
                // this request.
                WXSDKEngine.getIWXStorageAdapter()
                    .setItem("asTeacher", JSONUtils.toJSON(dataBean.asTeacher)) { latch.countDown() }
                WXSDKEngine.getIWXStorageAdapter()
                    .setItem("asParent", JSONUtils.toJSON(dataBean.asParent)) { latch.countDown() }
                // Waits up to two seconds for both writes, then continues whether or not they have
                // finished.
                runCatching { latch.await(2, TimeUnit.SECONDS) }

                // Null lists are passed as empty, so a response without schools posts nothing.
                handleContractSchoolInfo(dataBean.asTeacher ?: ArrayList(), dataBean.asParent ?: ArrayList())
            }, { e ->
                Timber.tag(TAG).e(e, "获取学校信息失败")
            })
    }
}
