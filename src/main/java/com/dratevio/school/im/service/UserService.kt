/*
 * Uses the same /v4 gateway and defaults as SyncService, but each call returns an RxJava
 * Observable instead of a Call. The request runs only once something subscribes.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.RongCloudUserInfoResponse
import com.dratevio.school.im.service.response.UserInfoResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface UserService {
    @GET("/v4")
    fun rongCloudUserInfo(
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.im.user.get",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<RongCloudUserInfoResponse>

    /**
     * userId comes last here, so positional callers must pass the token before it. Leaving it null
     * drops user_id from the query.
     */
    @GET("/v4")
    fun userInfo(
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.user.get",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
            @Query("user_id") userId: String? = null
    ): Observable<UserInfoResponse>
}
