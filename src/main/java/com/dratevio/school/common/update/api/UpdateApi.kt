/*
 * Declares a Retrofit endpoint that fetches app version info as an Observable; callers pass only
 * the access token, while the action, the user token from GlobalTokenHolder and the type fall back
 * to defaults evaluated at each call.
 */
package com.dratevio.school.common.update.api

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.update.api.result.VersionInfoResponse

import io.reactivex.Observable

import retrofit2.http.GET
import retrofit2.http.Query

interface UpdateApi {

    @GET("/v4")
    fun checkUpdateVersion(
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String = "lx.version.app.info",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken(),
        @Query("type") type: Int = 2
    ): Observable<VersionInfoResponse>
}
