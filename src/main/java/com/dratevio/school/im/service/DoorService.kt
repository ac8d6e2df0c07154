package com.dratevio.school.im.service

import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.im.service.response.CheckDoorStateResponse
import com.dratevio.school.im.service.response.OpenDoorResponse
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Door access: open a door by the key from its QR code, then poll the state of that open request.
 */
interface DoorService {

    @GET("/v4")
    fun openDoor(
        @Query("key") key: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.door.open",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<OpenDoorResponse>

    @GET("/v4")
    fun checkDoorState(
        @Query("log_id") logId: String,
        @Query("access_token") accessToken: String,
        @Query("goms_action") action: String? = "lx.door.state",
        @Query("goms_user") userToken: String = GlobalTokenHolder.getToken()
    ): Observable<CheckDoorStateResponse>
}
