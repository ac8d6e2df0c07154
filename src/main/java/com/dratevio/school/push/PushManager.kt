/*
 * Wraps JPush setup and the server calls that tie a JPush registration ID to a user. init sets
 * debug logging and starts the SDK. clearTagsAndAlias removes the alias and tags. bindRegId and
 * unBindRegId call PushApiService with the global access token, run on RxHelper's default
 * schedulers, and check the reply with handleBaseResponse. Success is ignored and errors are only
 * logged.
 */
package com.dratevio.school.push

import android.content.Context
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.push.service.PushApiService
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import timber.log.Timber

object PushManager {

    private const val TAG = "PushManager"

    /**
     * Both calls in clearTagsAndAlias pass this same value, so their results carry the same
     * sequence number.
     */
    private const val sequence = 0

    /**
     * The application context is handed to JPush, so the SDK holds no reference to an Activity
     * passed in here.
     */
    fun init(context: Context, debugMode: Boolean = false) {
        //调试模式
        JPushInterface.setDebugMode(debugMode)
        //初始化
        JPushInterface.init(context.applicationContext)
    }

    fun clearTagsAndAlias(context: Context) {
        JPushInterface.deleteAlias(context.applicationContext, sequence)
        JPushInterface.cleanTags(context.applicationContext, sequence)
    }

    @JvmStatic
    fun getRegistrationId(context: Context): String? {
        return JPushInterface.getRegistrationID(context.applicationContext)
    }

    @JvmStatic
    fun bindRegId(regId: String, userId: String) {
        XRetrofitManager.Get()[PushApiService::class.java]
                .bindRegId(accessToken = GlobalTokenHolder.getAccessToken(), userId = userId, regId = regId)
                .compose(RxHelper.applyDefaultSchedulers())
                .map(ResponseHandler::handleBaseResponse)
                .subscribe(
                    {
                    },
                    { Timber.tag("推送相关服务API").e(it) }
                )

    }

    @JvmStatic
    fun unBindRegId(userId: String, regId: String?, usrToken: String) {

        // Without a user token no request is made at all, while a null regId is still sent, as an
        // empty string.
        if (TextUtils.isEmpty(usrToken)) {
            return
        }
        XRetrofitManager.Get()[PushApiService::class.java]
                .unBindRegId(userId, regId ?: "", GlobalTokenHolder.getAccessToken(), userToken = usrToken)
                .compose(RxHelper.applyDefaultSchedulers())
                .map(ResponseHandler::handleBaseResponse)
                .subscribe({ }, { Timber.tag("推送相关服务API").e(it) })
    }



}
