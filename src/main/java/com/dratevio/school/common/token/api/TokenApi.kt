/*
 * Declares the Retrofit GET to /v4/gettoken, which sends the app id and secret as query parameters
 * and emits an AccessTokenResponse as an RxJava Observable.
 */
package com.dratevio.school.common.token.api

import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.token.api.result.AccessTokenResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface TokenApi {

    /**
     * 获取安全令牌（v4）
     */
    @GET("/v4/gettoken")
    fun getAccessToken(
        @Query("appid") appId: String = Constants.GATEWAY_INFO.appId,
        @Query("appsecret") appSecret: String = Constants.GATEWAY_INFO.appSecret
    ): Observable<AccessTokenResponse>

}
