/*
 * Declares Retrofit endpoints that fetch ads for a position and report ad statistics, each
 * returning an RxJava Observable. Callers pass the access token, while the goms_user query
 * defaults to GlobalTokenHolder.getToken(). Kotlin evaluates that default on every call, so each
 * request uses the token held at call time unless one is passed.
 */
package com.dratevio.school.ad.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.retrofit.base.BaseResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Every method targets "/v4", and only the default goms_action value selects the operation. The
 * two getSingleItemAd overloads differ only in whether lat and lng are sent. By default
 * getMultiItemAds asks for page 1 with a page size of 5000, and adStatistics posts its map as a
 * JSON body with JSON Content-Type and Accept headers.
 */
interface AdService {


    /**
     * 广告位开屏广告位与其他广告
     */
    @GET("/v4")
    fun getMultiItemAds(
            @Query("position_id") positionId: String, @Query("page") page: Int = 1,
            @Query("pageSize") pageSize: Int = 5000,
            @Query("access_token") accessToken: String,
            @Query("goms_action") action: String = "lx.advertising.ad.list",
            @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<MultiItemAdResponse>


    /**
     * 广告位 获取单个广告
     *
     * @param positionId 广告位标识
     * @param type       0文本 1 图片 2 视频
     */
    @GET("/v4")
    fun getSingleItemAd(@Query("position_id") positionId: String,
                        @Query("type") type: Int,
                        @Query("access_token") accessToken: String,
                        @Query("goms_action") action: String = "lx.advertising.ad",
                        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<SingleItemAdResponse>


    /**
     * 广告位 获取单个广告
     *
     * @param positionId 广告位标识
     * @param lat        纬度
     * @param lng        经度
     * @param type       0文本 1 图片 2 视频
     */
    @GET("/v4")
    fun getSingleItemAd(@Query("position_id") positionId: String,
                        @Query("lat") lat: String,
                        @Query("lng") lng: String,
                        @Query("type") type: Int,
                        @Query("access_token") accessToken: String,
                        @Query("goms_action") action: String = "lx.advertising.ad",
                        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<SingleItemAdResponse>


    /**
     * 广告统计
     */
    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("/v4")
    fun adStatistics(@Body params: Map<String, String>,
                     @Query("access_token") accessToken: String,
                     @Query("goms_action") action: String = "lx.advertising.ad.statistics",
                     @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>
}
