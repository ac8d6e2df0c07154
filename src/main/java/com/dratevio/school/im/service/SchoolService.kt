/*
 * Declares Retrofit calls for school members and chat subtitles on the shared /v4 path, picked by
 * goms_action. The caller supplies the access token, and goms_user defaults to
 * GlobalTokenHolder.getToken(). The two subtitle calls and the batch member call send a JSON body
 * built from a map, while the single-member lookup uses only query parameters.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.GroupChatSubTitleResponse
import com.dratevio.school.im.service.response.PrivateChatSubTitleResponse
import com.dratevio.school.im.service.response.SchoolMemberBatchResponse
import com.dratevio.school.im.service.response.SchoolMemberResponse
import io.reactivex.Observable
import java.util.HashMap
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface SchoolService {
    /**
     * userId comes after the defaulted parameters, so a caller that keeps the defaults must pass
     * it by name. The reply is parsed straight into SchoolMemberResponse.
     */
    @GET("/v4")
    fun getSchoolMember(


        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.member.get",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("user_id") userId: String
    ): Observable<SchoolMemberResponse>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("/v4")
    fun getPrivateChatSubTitle(
        @Body params: Map<String, String>,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.im.subTitle",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<PrivateChatSubTitleResponse>


    /**
     * IMService.getGroupChatSubTitle takes Map<String, Any>, but this body map holds only strings.
     */
    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("/v4")
    fun getGroupChatSubTitle(
        @Body params: Map<String, String>,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.class.im.subTitle",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<GroupChatSubTitleResponse>

    @POST("/v4")
    @Headers("Content-Type:application/json", "Accept:application/json")
    fun getSchoolMembers(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.member.batch.list",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Body body: Map<String, @JvmSuppressWildcards Any>
    ): Observable<SchoolMemberBatchResponse>

}
