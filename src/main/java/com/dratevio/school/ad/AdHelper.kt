/*
 * Fetches ads for several fixed ad positions from AdService and publishes them through LiveData
 * fields on this singleton. It also decides, per user and per day, whether the float ad and the
 * main-screen pop-up ad may show, and it reports ad visits and clicks. The query calls do their
 * work on io threads and post their results. The check methods read the stored ad from its
 * LiveData, so the matching query must deliver a value first. The daily display state lives in
 * database records keyed by user id and a yyyy/MM/dd date string.
 */
package com.dratevio.school.ad

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.ad.service.AdService
import com.dratevio.school.ad.service.SingleItemAdResponse
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.scan.CameraXQrCodeScannerActivity
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.database.AppDataBaseHelper
import com.dratevio.school.database.model.FloatAdModel
import com.dratevio.school.database.model.MainPopAdModel
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.DateTimeUtils
import com.dratevio.school.weex.utils.Event

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.Date

import timber.log.Timber

/**
 * Because this is a singleton, every LiveData here is shared by all observers in the process, and
 * a later query for the same position replaces the previous value.
 */
object AdHelper {

    private const val TAG = "AdHelper"

    /**
     * These are the values for the type argument of adStatistics, which sends them as their
     * decimal string.
     */
    const val TYPE_VISIT = 1
    const val TYPE_CLICK = 2

    const val INTENT_DISMISS_AD = "intent_dismiss_ad"

    /**
     * 悬浮广告
     */
    private const val POSITION_FLOAT_AD = "6b9310f06fc811e99db60a58ac1401d5"

    /**
     * 扫一扫界面广告
     */
    private const val POSITION_SCAN_PAGE_AD = "8d0a506e6fc711e982e60a58ac1401d5"

    /**
     * 启动页广告
     */
    private const val POSITION_LAUNCH_PAGE_AD = "a3d833ce6fc711e9a9f50a58ac1401d5"
    /**
     * 聊天页面顶部广告
     */
    private const val POSITION_CHAT_TOP_AD = "fc3cc85251f111e9893e0800271368d6"

    /**
     * 聊天会话页广告
     */
    private const val POSITION_CHAT_CONVERSATION_AD = "952fca1a777611e98bda0800271368d6"

    /**
     * 聊天会话页广告列表
     */
    private const val POSITION_CHAT_MULTI_AD = "3a29db7a6fc811e992a00800272d882f"

    /**
     * 首界面弹窗广告
     */
    private const val POSITION_MAIN_POP_AD = "136bd447bf5f425793697867e3f1ccb5"

    /**
     * 悬浮广告返回数据
     */
    val floatAdLiveData = MutableLiveData<Event<AdItem>?>()

    /**
     * 控制悬浮广告是否显示
     */
    val showFloatAdLiveData = MutableLiveData<Boolean?>()

    /**
     * 扫一扫界面广告返回数据
     */
    val scanAdLiveData = MutableLiveData<Event<AdItem>?>()

    /**
     * 启动页广告返回数据
     */
    val launchAdLiveData = MutableLiveData<Event<AdItem>?>()

    /**
     * 聊天顶部广告返回数据
     */
    val chatTopAdLiveData = MutableLiveData<Event<AdItem>?>()

    /**
     * 聊天主页广告返回数据
     */
    val chatConversationAdLiveData = MutableLiveData<Event<AdItem>?>()

    /**
     * 首界面弹窗广告返回数据
     */
    val mainPopAdLiveData = MutableLiveData<Event<AdItem>?>()


    /**
     * 控制首界面弹窗广告是否显示
     */
    val showMainPopAdLiveData = MutableLiveData<Event<Boolean>?>()

    /**
     * 聊天会话页广告列表返回数据
     */
    val chatConversationAdListLiveData = MutableLiveData<List<AdItem>?>()

    /**
     * 过滤悬浮框
     */
    val excludePageNamesForFloatAd = listOf(
            "com.dratevio.school.start.LaunchActivity",
            "com.dratevio.school.start.StartGuideActivity",
            CameraXQrCodeScannerActivity::class.java.name
    )

    fun queryFloatAdData(context: Context) {
        queryAdData(POSITION_FLOAT_AD, floatAdLiveData)
    }

    fun queryScanAdData() {
        queryAdData(POSITION_SCAN_PAGE_AD, scanAdLiveData)
    }

    /**
     * lat and lng are passed unchanged as strings to the overload that sends the location.
     */
    fun queryLaunchAdData(lat: String, lng: String) {
        queryAdData(POSITION_LAUNCH_PAGE_AD, lat, lng, launchAdLiveData)
    }

    fun queryChatTopAdData() {
        queryAdData(POSITION_CHAT_TOP_AD, chatTopAdLiveData)
    }

    fun queryChatConversationAdData() {
        queryAdData(POSITION_CHAT_CONVERSATION_AD, chatConversationAdLiveData)
    }

    fun queryMainPopAdData() {
        queryAdData(POSITION_MAIN_POP_AD, mainPopAdLiveData)
    }

    /**
     * Unlike the single-ad queries, a failure here is only logged, so
     * chatConversationAdListLiveData keeps its previous list instead of receiving an empty one.
     */
    fun queryConversationAdDataList(context: Context) {
        val service = XRetrofitManager.Get()
                .get(AdService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        service.getMultiItemAds(POSITION_CHAT_MULTI_AD, accessToken = accessToken)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    // handleResponse runs inside map, so anything it throws reaches the error
                    // callback rather than the success one.
                    ResponseHandler.handleResponse(it)
                }
                .subscribe({
                    // postValue is needed because this callback runs on an io thread, not the main
                    // thread.
                    chatConversationAdListLiveData.postValue(it.items)
                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    /**
     * 请求广告位的单个广告，不带经纬度
     */
    private fun queryAdData(positionId: String, liveData: MutableLiveData<Event<AdItem>?>) {
        val service = XRetrofitManager.Get()
                .get(AdService::class.java)
        postAd(service.getSingleItemAd(positionId, 1, GlobalTokenHolder.getAccessToken()), liveData)
    }

    /**
     * Only the launch page ad goes through this overload, which sends the location too.
     */
    private fun queryAdData(positionId: String, lat: String, lng: String, liveData: MutableLiveData<Event<AdItem>?>) {
        val service = XRetrofitManager.Get()
                .get(AdService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        postAd(service.getSingleItemAd(positionId, lat, lng, 1, accessToken), liveData)
    }

    /**
     * Both single-ad queries end here: the request is subscribed on io, unwrapped by
     * ResponseHandler and posted wrapped in Event. Work and delivery both stay on io threads,
     * which is why only postValue is used.
     */
    private fun postAd(request: Observable<SingleItemAdResponse>, liveData: MutableLiveData<Event<AdItem>?>) {
        request
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    ResponseHandler.handleResponse(it)
                }
                .subscribe({
                    liveData.postValue(Event(it))
                }, {
                    // On any error, observers still receive an Event, this one holding a default
                    // AdItem. The LiveData value therefore becomes non-null, and checkFloatAd and
                    // checkMainPopAd get past their null check even when the request failed.
                    liveData.postValue(Event(AdItem()))
                    Timber.tag(TAG).e(it)
                })
    }

    /**
     * Decides whether the float ad should show for the current user and sets the answer on the
     * main thread. Nothing happens without a current user or before floatAdLiveData holds a value.
     */
    fun checkFloatAd(context: Context) {
        val userInfo = UserInfoHolder.getCurrentUser()
        // This reads the value synchronously. Because postAd uses postValue, a query that was just
        // started may not have landed yet, and in that case this call returns without checking.
        val adItem = floatAdLiveData.value
        if (userInfo != null && adItem != null) {
            Observable.just(userInfo)
                    .compose(RxHelper.bindLifeCycle(context))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val floatAdvDAO = AppDataBaseHelper.getFloatAdvDAO()
                        val dbAd = floatAdvDAO.getFloatAd(it.user_id)
                        if (dbAd != null) {
                            // Example: a record stamped on an earlier day has display reset to
                            // true and today's date stored, and the method returns true. A record
                            // stamped today returns whatever display holds. If the stored string
                            // cannot be parsed, date is null and the stored flag is returned
                            // without any update.
                            var date = DateTimeUtils.convertToDate(dbAd.currentDate, "yyyy/MM/dd")
                            if (date != null && !DateTimeUtils.isTheSameDay(date, Date())) {
                                dbAd.display = true
                                dbAd.currentDate = DateTimeUtils.getCustomString(Date(), "yyyy/MM/dd")
                                floatAdvDAO.updateFloatAd(dbAd)
                            } else {
                                return@map dbAd.display
                            }

                        } else {
                            // On the first check for this user, a record is created that is
                            // already marked as displayable, and the ad is shown.
                            val model = FloatAdModel()
                            model.userId = it.user_id
                            model.currentDate = DateTimeUtils.getCustomString(Date(), "yyyy/MM/dd")
                            model.display = true
                            floatAdvDAO.saveFloatAd(model)
                        }
                        // This line is reached only after refreshing a record from an earlier day
                        // or creating a new one.
                        return@map true
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // Direct assignment is allowed here because observeOn has moved delivery
                        // to the main thread.
                        showFloatAdLiveData.value = it
                    }, {
                        Timber.tag(TAG).e(it)
                    })
        }
    }

    /**
     * Follows the same flow as checkFloatAd but for the main-screen pop-up, and emits the answer
     * wrapped in an Event rather than as a plain Boolean.
     */
    fun checkMainPopAd(context: Context) {
        val userInfo = UserInfoHolder.getCurrentUser()
        val adItem = mainPopAdLiveData.value
        if (userInfo != null && adItem != null) {
            Observable.just(userInfo)
                    .compose(RxHelper.bindLifeCycle(context))
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val mainPopAdDAO = AppDataBaseHelper.getMainPopAdDAO()
                        val dbAd = mainPopAdDAO.getMainPopAd(it.user_id)
                        if (dbAd != null) {
                            // One record per user and day, kept in its own table through the main
                            // pop DAO: the first check of a day shows the ad and stores it as shown
                            // (display = false), so later checks that day return false.
                            var date = DateTimeUtils.convertToDate(dbAd.currentDate, "yyyy/MM/dd")
                            if (date != null && !DateTimeUtils.isTheSameDay(date, Date())) {
                                dbAd.display = false
                                dbAd.currentDate = DateTimeUtils.getCustomString(Date(), "yyyy/MM/dd")
                                mainPopAdDAO.updateMainPopAd(dbAd)
                            } else {
                                // This branch is also reached when the stored date string fails to
                                // parse, and it then returns the stored flag unchanged.
                                return@map dbAd.display
                            }

                        } else {
                            // A user with no record still sees the pop-up on this check, because
                            // the method returns true after saving the record.
                            val model = MainPopAdModel()
                            model.userId = it.user_id
                            model.currentDate = DateTimeUtils.getCustomString(Date(), "yyyy/MM/dd")
                            model.display = false
                            mainPopAdDAO.saveMainPopAd(model)
                        }
                        return@map true
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        showMainPopAdLiveData.value = Event(it)
                    }, {
                        Timber.tag(TAG).e(it)
                    })
        }
    }

    /**
     * Reports a visit or click without waiting for any use of the result: the response is only
     * checked by handleBaseResponse, success does nothing, and errors are logged. Neither argument
     * is validated, so a type other than TYPE_VISIT or TYPE_CLICK is sent as given.
     */
    fun adStatistics(adId: String, type: Int) {
        // Every value in the body is a String, so type is converted and device_type is the fixed
        // string "1".
        val requestBody = mapOf("ad_id" to adId,
                "type" to type.toString(),
                "device_type" to "1")
        val service = XRetrofitManager.Get()
                .get(AdService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        service.adStatistics(requestBody, accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map {
                    ResponseHandler.handleBaseResponse(it)
                }
                .subscribe({

                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    /**
     * 清除所有广告数据，此操作会导致开关悬浮广告无效
     */
    fun clearAllAdData() {
        // These assignments use setValue, so this method must be called on the main thread,
        // because LiveData rejects setValue on other threads. After clearing, both check methods
        // do nothing until a new query posts a value.
        floatAdLiveData.value = null
        showFloatAdLiveData.value = null
        scanAdLiveData.value = null
        launchAdLiveData.value = null
        chatTopAdLiveData.value = null
        mainPopAdLiveData.value = null
        showMainPopAdLiveData.value = null
        chatConversationAdLiveData.value = null
        chatConversationAdListLiveData.value = null
    }

}
