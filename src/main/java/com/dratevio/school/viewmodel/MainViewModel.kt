/*
 * Drives the main screen's background work: it loads the current user and the RongCloud user,
 * connects to RongCloud, polls the unread friend application count, opens a door and confirms it,
 * and confirms a scanned admin login. Each request gets a Retrofit service from XRetrofitManager
 * and sends the access token from GlobalTokenHolder. Results go out through LiveData:
 * friendApplyCountLiveData, checkDoorStateLiveData, and the request type, response state and
 * throwable LiveData used beside them. Door opening is a chain in which openDoor waits 300 ms,
 * then checkDoorState repeats through countDownTimer while the status stays 0, keeping logId and
 * num in fields between attempts.
 */
package com.dratevio.school.viewmodel

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.CountDownTimer
import androidx.lifecycle.MutableLiveData
import com.dortaria.android.library.base.viewmodel.RequestType
import com.dortaria.android.library.base.viewmodel.ResponseState
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.config.ShortcutManager
import com.dratevio.school.im.listener.IRongConnectListener
import com.dratevio.school.im.service.DoorService
import com.dratevio.school.im.service.IMService
import com.dratevio.school.im.service.LoginService
import com.dratevio.school.im.service.UserService
import com.dratevio.school.im.utils.RongManager
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.weex.utils.Event
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.rong.imkit.RongIM
import timber.log.Timber
import java.util.concurrent.TimeUnit

class MainViewModel : BaseViewModel() {

    companion object {
        private const val TAG = "MainViewModel"
    }

    private var pollingDisposable: Disposable? = null
    /**
     * Each emission carries the unread count from the latest poll, wrapped in Event.
     */
    internal val friendApplyCountLiveData = MutableLiveData<Event<Int>>()
    /**
     * Counts down one second once, and onFinish rereads logId and num, so checkDoorState must
     * store both before start is called. Being lazy, it is built on the first start or on the
     * cancel in onCleared.
     */
    private val countDownTimer by lazy {
        object : CountDownTimer(1000, 1000) {
            override fun onFinish() {
                checkDoorState(logId, num)
            }

            override fun onTick(millisUntilFinished: Long) {

            }
        }
    }

    /**
     * Fetches each missing user independently, then tries to connect. When the RongCloud user is
     * absent, the direct connect below does nothing, and the connect instead happens after
     * initRongCloudUserInfo succeeds.
     */
    fun initData(context: Context) {
        if (UserInfoHolder.currentRongCloudUser == null) {
            initRongCloudUserInfo()
        }

        if (UserInfoHolder.currentUser == null) {
            initUserInfo(context)
        }

        connectToRongCloud()
    }

    private fun initRongCloudUserInfo() {
        val userService = XRetrofitManager.Get().get(UserService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        userService.rongCloudUserInfo(accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({
                    UserInfoHolder.currentRongCloudUser = it
                    // Connects only after the user, and with it the token, has been stored.
                    connectToRongCloud()
                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    /**
     * Does nothing while currentRongCloudUser is null, and otherwise connects with that user's
     * token.
     */
    private fun connectToRongCloud() {
        UserInfoHolder.currentRongCloudUser?.run {
            RongManager.getInstance(ContextHolder.getContext().applicationContext).connect(token, object : IRongConnectListener {
                override fun success(userId: String) {
                    // currentUser may still be loading in initUserInfo, and if it is null at this
                    // point, no RongIM user info is set.
                    UserInfoHolder.currentUser?.run {
                        // Uses markname when present, else nickname.
                        val userInfo = io.rong.imlib.model.UserInfo(userId, markname ?: nickname, Uri.parse(avatar))
                        RongIM.getInstance().setCurrentUserInfo(userInfo)
                    }
                }

                override fun fail() {
                    Timber.tag(TAG).e("connect rong fail")
                }

                override fun tokenInvalidate() {
                    Timber.tag(TAG).e("connect rong token invalidate")
                }
            })
        }
    }

    fun initUserInfo(context: Context) {
        val userService = XRetrofitManager.Get().get(UserService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        userService.userInfo(accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({
                    (context as? Activity)?.let {
                        ShortcutManager.createDynamicShortcut(it)
                    }
                    UserInfoHolder.currentUser = it
                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    fun pollingNewFriendApply(context: Context) {
        // Ticks at once and then every 180 seconds, and each tick starts its own request. The
        // subscription is kept so onCleared can stop it.
        pollingDisposable = Observable.interval(0, 180, TimeUnit.SECONDS)
                .compose(RxHelper.compose(context))
                .subscribe { polling(context) }
    }

    private fun polling(context: Context) {
        val imService = XRetrofitManager.Get().get(IMService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        imService.getNewFriendApply(accessToken)
                .compose(RxHelper.compose(context))
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({
                    // Uses postValue, so the count can be delivered from any thread.
                    friendApplyCountLiveData.postValue(Event(it.unread))
                }, {
                    Timber.tag(TAG).e(it)
                })
    }

    fun openDoor(key: String) {
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        val imService = XRetrofitManager.Get().get(DoorService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        imService.openDoor(key, accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({ result ->
                    Observable.timer(300, TimeUnit.MILLISECONDS)
                            .subscribe {
                                checkDoorState(result.log_id, 0)
                            }
                }, {
                    Timber.tag(TAG).e(it)
                    responseStateLiveData.value = ResponseState.TYPE_ERROR
                    throwableLiveData.value = it
                })
    }

    fun checkDoorState(logId: String, time: Int) {
        // num counts attempts including this one. openDoor passes 0, so the first check has num 1,
        // and retries at num 1, 2 and 3 lead to a fourth check with num 4, which posts the busy
        // message instead of retrying, so at most four status requests are made.
        val num = time + 1
        val imService = XRetrofitManager.Get().get(DoorService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        imService.checkDoorState(logId, accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleResponse(it) }
                .subscribe({
                    responseStateLiveData.value = ResponseState.TYPE_REFRESHING_SUCCESS
                    // Stored before the timer starts, because onFinish reads these fields to make
                    // the next call.
                    this.logId = logId
                    this.num = num
                    when (it.status) {
                        // no result yet: ask again after the timer, up to the attempt limit
                        0 -> {
                            if (num < 4) {
                                countDownTimer.start()
                            } else {
                                checkDoorStateLiveData.value = Event("网络繁忙，请重试")
                            }
                        }
                        // Status 1 posts a fixed success message and status 2 posts the server's
                        // msg, while any status other than 0, 1 or 2 posts nothing to
                        // checkDoorStateLiveData.
                        1 -> {
                            checkDoorStateLiveData.value = Event("开门成功")
                        }
                        2 -> {
                            checkDoorStateLiveData.value = Event(it.msg)
                        }
                    }
                }, {
                    // An error ends the retry chain, since no further timer is started.
                    Timber.tag(TAG).e(it)
                    responseStateLiveData.value = ResponseState.TYPE_ERROR
                    throwableLiveData.value = it
                })
    }

    var checkDoorStateLiveData = MutableLiveData<Event<String>>()
    lateinit var logId: String
    var num = 0
    /**
     * Sends the scanned uuid and type with the access token, and success only sets the response
     * state, as no data from handleBaseResponse is used here.
     */
    fun scanToAdminLogin(uuid: String, type: Int) {
        requestTypeLiveData.value = RequestType.TYPE_REFRESH
        val loginService = XRetrofitManager.Get().get(LoginService::class.java)
        val accessToken = GlobalTokenHolder.getAccessToken()
        loginService.scanToAdminLogin(uuid, type, accessToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map { ResponseHandler.handleBaseResponse(it) }
                .subscribe({
                    responseStateLiveData.value = ResponseState.TYPE_REFRESHING_SUCCESS
                }, {
                    Timber.tag(TAG).e(it)
                    responseStateLiveData.value = ResponseState.TYPE_ERROR
                    throwableLiveData.value = it
                })
    }

    override fun onCleared() {
        // Disposes polling only if it is still active, then cancels any pending door check so
        // onFinish cannot fire after clearing.
        if (pollingDisposable != null && !pollingDisposable!!.isDisposed) {
            pollingDisposable?.dispose()
        }
        pollingDisposable = null
        countDownTimer.cancel()
        super.onCleared()
    }
}
