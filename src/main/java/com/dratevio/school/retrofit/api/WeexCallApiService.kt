/*
 * Declares generic Retrofit calls for weex pages that reach native APIs by a caller-supplied path.
 * Each call appends access_token and goms_user query parameters. The goms_user default is read
 * from GlobalTokenHolder at each call.
 */
package com.dratevio.school.retrofit.api

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.retrofit.base.BaseResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * weex call native api。
 */
interface WeexCallApiService {

    @GET
    fun getStream(
        @Url path: String,
        @Query("access_token") accessToken: String,
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>

    /**
     * This POST sends no request body; its data can only travel in the URL and its query.
     */
    @POST
    fun postStream(
        @Url path: String,
        @Query("access_token") accessToken: String,
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>

    /**
     * This is the same as postStream, but the given RequestBody is sent as the POST body.
     */
    @POST
    fun postBodyStream(
        @Url path: String,
        @Body body: RequestBody,
        @Query("access_token") accessToken: String,
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<BaseResponse<Any>>
}
