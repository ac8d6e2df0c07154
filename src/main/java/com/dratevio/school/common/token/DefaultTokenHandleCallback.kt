/*
 * Supplies the token hooks for the Retrofit token layer. It reads the current token from
 * GlobalTokenHolder, fetches a new access token through TokenApi using the gateway app id and
 * secret, and reports lost connectivity and invalid tokens as EventBus events. Refreshing is never
 * done: refreshToken always yields an error.
 */
package com.dratevio.school.common.token

import android.os.Handler
import android.os.Looper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.api.TokenApi
import com.dratevio.school.common.token.event.TokenInvalidEvent
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.token.GlobalTokenManager
import com.dratevio.school.retrofit.token.TokenHandleCallback
import com.dratevio.school.retrofit.token.exception.TokenInvalidException
import com.dratevio.school.weex.utils.NetworkUtil
import io.reactivex.Observable
import org.greenrobot.eventbus.EventBus
import java.lang.reflect.Method

class DefaultTokenHandleCallback : TokenHandleCallback {

    companion object {
        private const val TAG = "TokenHandleCallback"
    }

    override fun onHostNotFound() {
        // A NetworkError event is posted only when the device has no internet connection;
        // otherwise a missing host is ignored.
        if (!NetworkUtil.isConnectInternet(ContextHolder.getContext())) {
            EventBus.getDefault().post(NetworkError())
        }
    }

    /**
     * The method and its arguments are ignored, so every request gets the same stored token, which
     * is also the value getRefreshToken returns.
     */
    override fun getOldToken(method: Method, args: Array<out Any>): String {
        return GlobalTokenHolder.getToken()
    }

    override fun getRefreshToken(): String {
        return GlobalTokenHolder.getToken()
    }

    override fun getAccessToken(): Observable<*> {
        // Failures from both the error callback and an unsuccessful response are gathered here.
        // After subscribing, the first one is turned into an error Observable; if none was
        // recorded, true is emitted.
        val exceptions = ArrayList<Throwable>(1)
        XRetrofitManager.Get()
            .get(TokenApi::class.java)
            .getAccessToken(
                Constants.GATEWAY_INFO.appId,
                Constants.GATEWAY_INFO.appSecret
            )
            .subscribe({ response ->
                when (response.isSuccessful) {
                    true -> {
                        // A successful token is written to both GlobalTokenManager and
                        // GlobalTokenHolder.
                        GlobalTokenManager.updateAccessToken(response.data.access_token)
                        GlobalTokenHolder.setAccessToken(response.data.access_token)
                    }
                    else -> exceptions.add(Exception(response.msg))
                }
            }, { t ->
                exceptions.add(t)
            })
        return when {
            exceptions.isNotEmpty() -> Observable.error<Any>(exceptions[0])
            else -> Observable.just(true)
        }

    }

    override fun refreshToken(oldToken: String, refreshToken: String): Observable<*> {
        // Always an error carrying TokenInvalidException, whatever tokens are passed.
        return Observable.error<Any>(TokenInvalidException(90401))
    }

    override fun onTokenInvalid() {
        // The event is posted from the main thread, so subscribers using the default posting mode
        // receive it there.
        Handler(Looper.getMainLooper()).post { EventBus.getDefault().post(TokenInvalidEvent()) }
    }

}
