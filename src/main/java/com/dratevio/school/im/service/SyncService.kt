/*
 * Declares Retrofit calls that all hit GET /v4 and choose the server operation by the goms_action
 * query value. Each returns a Call that the caller must execute or enqueue. Action and goms_user
 * are Kotlin defaults, so GlobalTokenHolder.getToken() is read again on every call.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.GroupInfoResponse
import com.dratevio.school.im.service.response.PrivateChatUserInfoResponse
import com.dratevio.school.im.service.response.UserInfoResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface SyncService {

    @GET("/v4")
    fun getPrivateChatUserInfo(
            @Query("target_user_id") userId: String,
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.im.friend.get",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Call<PrivateChatUserInfoResponse>

    @GET("/v4")
    fun getGroupInfo(
            @Query("group_id") groupId: String,
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.im.group.get",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Call<GroupInfoResponse>

    /**
     * A null userId leaves user_id out of the query, because Retrofit skips null query values.
     * This is the same lx.user.get action as UserService.userInfo.
     */
    @GET("/v4")
    fun userInfo(
            @Query("user_id") userId: String? = null,
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.user.get",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Call<UserInfoResponse>
}
