/*
 * Declares the Retrofit calls that bind and unbind a push registration id for a user. Both go to
 * the same "/v4" path, and the goms_action query picks the operation. Kotlin default arguments are
 * evaluated at each call, so the goms_user token is read from GlobalTokenHolder when the call is
 * made.
 */
package com.dratevio.school.push.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.retrofit.base.BaseResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface PushApiService {

    /**
     * Only regId, userId and accessToken have to be passed; the platform, action and user token
     * are filled from the defaults.
     */
    @GET("/v4")
    fun bindRegId(
        @Query("regId") regId: String,
        @Query("userId") userId: String,
        @Query("plat") plat: String = "ANDROID",
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String = "lx.push.bind",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>

    /**
     * The unbind call sends the user id under the key "user_id", while the bind call uses
     * "userId".
     */
    @GET("/v4")
    fun unBindRegId(
        @Query("user_id") userId: String,
        @Query("regId") regId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String = "lx.push.unbind",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>
}
