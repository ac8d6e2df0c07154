/*
 * Declares Retrofit calls for the chat screens: friends, groups, group members, chat subtitles,
 * search, toolkits and friend requests. Every call goes to the same /v4 path, so the goms_action
 * query value is what picks the server operation. Each method needs the caller's access_token.
 * goms_user defaults to GlobalTokenHolder.getToken(), which is read again on every call that
 * leaves it out. Replies come back as RxJava Observables, parsed into the response type named in
 * each signature.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.FriendApplyCountResponse
import com.dratevio.school.im.service.response.GroupChatSubTitleResponse
import com.dratevio.school.im.service.response.GroupInfoResponse
import com.dratevio.school.im.service.response.GroupListResponse
import com.dratevio.school.im.service.response.GroupMemberInfoListResponse
import com.dratevio.school.im.service.response.GroupMemberListResponse
import com.dratevio.school.im.service.response.PrivateChatSubTitleResponse
import com.dratevio.school.im.service.response.PrivateChatUserInfoResponse
import com.dratevio.school.im.service.response.SchoolMemberResponse
import com.dratevio.school.im.service.response.SearchListResponse
import com.dratevio.school.im.service.response.ToolKitListResponse
import com.dratevio.school.retrofit.base.BaseResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface IMService {

    /**
     * targetUserId and status come after defaulted parameters, so a Kotlin caller that keeps the
     * defaults must pass them by name. status is sent as the given string, unchanged.
     */
    @GET("/v4")
    fun setFriendTop(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.friend.top",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("target_user_id") targetUserId: String,
        @Query("status") status: String

    ): Observable<BaseResponse<Any>>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("/v4")
    fun getPrivateChatSubTitle(
        @Body params: Map<String, String>,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.im.subTitle",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<PrivateChatSubTitleResponse>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("/v4")
    fun getGroupChatSubTitle(
        @Body params: Map<String, @JvmSuppressWildcards Any>,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.class.im.subTitle",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<GroupChatSubTitleResponse>



    /**
     * page and pageSize default to 1 and 5000, so a call that leaves them out asks for the first
     * page of up to 5000 members.
     */
    @GET("/v4")
    fun getGroupMemberList(
        @Query("group_id") groupId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.member.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 5000

    ): Observable<GroupMemberListResponse>

    /**
     * Takes the same group_id and paging defaults as getGroupMemberList, but sends a different
     * goms_action and parses a different response type.
     */
    @GET("/v4")
    fun getGroupMemberInfoList(
        @Query("group_id") groupId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.member.info.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 5000
    ): Observable<GroupMemberInfoListResponse>

    @GET("/v4")
    fun getGroupList(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.group.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 5000
    ): Observable<GroupListResponse>
    @GET("/v4")
    fun getGroupList(
        @QueryMap otherParams: Map<String, @JvmSuppressWildcards Any>,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.group.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 5000
    ): Observable<GroupListResponse>

    @GET("/v4")
    fun getGroupInfo(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.group.get",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("group_id") groupId: String
    ): Observable<GroupInfoResponse>

    @GET("/v4")
    fun setGroupTop(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.member.top",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("group_id") groupId: String,
        @Query("status") status: String
    ): Observable<BaseResponse<Any>>

    @GET("/v4")
    fun getPrivateChatUserInfo(
        @Query("target_user_id") userId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.friend.get",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<PrivateChatUserInfoResponse>

    /**
     * Uses the same goms_action as SchoolService.getSchoolMember, but here the reply is parsed as
     * BaseResponse<SchoolMemberResponse> rather than as SchoolMemberResponse directly.
     */
    @GET("/v4")
    fun getSchoolMember(
        @Query("user_id") userId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.member.get",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<SchoolMemberResponse>>

    /**
     * Retrofit URL-encodes the keyword. An empty string is still sent, as an empty keyword value.
     * type defaults to 0.
     */
    @GET("/v4")
    fun sealSearch(
        @Query("keyword") keyword: String,
        @Query("type") type: Int = 0,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.all.search",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<SearchListResponse>

    /**
     * schoolId and paging come before accessToken, so a positional call must supply page and
     * pageSize first; otherwise use named arguments.
     */
    @GET("/v4")
    fun getToolKitList(
        @Query("school_id") schoolId: String,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 5000,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.toolkit.im.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<ToolKitListResponse>

    @GET("/v4")
    fun getNewFriendApply(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.friend.apply.init",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<FriendApplyCountResponse>

}
