/*
 * Declares Retrofit calls for school-level data: the school record, recent notices and a
 * per-school group query. All of them go to /v4 and are told apart by goms_action. goms_user
 * defaults to GlobalTokenHolder.getToken(), read again on each call.
 */
package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.ContractGroupResponse
import com.dratevio.school.im.service.response.SchoolAndClassNoticesResponse
import com.dratevio.school.im.service.response.SchoolInfoResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * getSchoolInfo posts no body, so all its inputs travel in the query string.
 * getSchoolAndClassNotices sends is_html_filter=1 unless the caller passes another value, and
 * passing null leaves the parameter out.
 */
interface PlatformService {

    /*
    获取学校信息
    method请求方法：POST*/
    @POST("/v4")
    fun getSchoolInfo(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.school.mine",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<SchoolInfoResponse>

    /*
   获取学校、班级的最新通知
   method请求方法：GET*/
    @GET("/v4")
    fun getSchoolAndClassNotices(
        @Query("is_html_filter") filterHtml: String? = "1",
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.notice.last.notice",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<SchoolAndClassNoticesResponse>


    /**
     * schoolIds is sent as a single school_id value, not as a repeated parameter, so any joining
     * of several ids has to happen before the call.
     */
    @GET("/v4")
    fun getSchoolCreateGroup(
        @Query("school_id") schoolIds: String,

        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.im.group.create.ban",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<ContractGroupResponse>
}
