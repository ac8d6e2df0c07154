/*
 * Declares two Retrofit calls that both go to the same "/v4" path and pick the server operation
 * through the goms_action query value. The user token is read from GlobalTokenHolder each time a
 * call is built. The first call fetches an upload config, and the second logs finished uploads.
 * Both return RxJava Observables.
 */
package com.dratevio.school.common.oss

import com.dratevio.school.common.oss.response.UploadConfigResponse
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.retrofit.base.BaseResponse

import io.reactivex.Observable

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * In uploadFileLog, dir, devicename and project are sent form-encoded in the body, while the token
 * and action stay in the query string.
 */
interface OssApiService {

    /**
     * 获取上传配置
     */
    @GET("/v4")
    fun getUploadConfig(
        @Query("dir") dir: Int,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String = "lx.upload.getConfig",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<UploadConfigResponse>

    /**
     * 上传文件完毕后 增加记录到服务器
     */
    @FormUrlEncoded
    @POST("/v4")
    fun uploadFileLog(
        @Field("dir") dirsJson: String,
        @Field("devicename") deviceName: String,
        @Field("project") project: String = "lx",
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String = "lx.message.upload.add",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
    ): Observable<BaseResponse<Any>>

}
