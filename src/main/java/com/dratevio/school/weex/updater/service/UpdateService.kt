/*
 * Retrofit description of the JS update check: one GET to /v4 that sends the last update time, an
 * optional version and user id, an access token and an action name, and emits the UpdateResponse
 * through an RxJava Observable.
 */
package com.dratevio.school.weex.updater.service

import com.dratevio.school.weex.updater.service.response.UpdateResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateService {

    /**
     * Retrofit leaves null version or userId out of the query string; action falls back to a fixed
     * value.
     */
    @GET("/v4")
    fun checkJsUpdateInfo(@Query("time") lastUpdateTime: String,
                          @Query("version") version: String? = null,
                          @Query("user_id") userId: String? = null,
                          @Query("access_token") accessToken: String,
                          @Query("goms_action") action: String = "lx.version.app.fe.info"): Observable<UpdateResponse>

}
