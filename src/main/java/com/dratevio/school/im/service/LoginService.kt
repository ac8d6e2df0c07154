/*
 * Declares one Retrofit call on the shared /v4 path, picked by goms_action. It sends a scanned
 * uuid and a type with the caller's access token, and goms_user defaults to the stored token.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.retrofit.base.BaseResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface LoginService {
    @GET("/v4")
    fun scanToAdminLogin(
        @Query("uuid") uuid: String,
        @Query("type") type: Int,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.passport.login",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>

}
