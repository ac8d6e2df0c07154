/*
 * Starts location updates once the permission request succeeds, with the Weex event object as the
 * listener.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.widget.Toast
import com.hjq.permissions.OnPermissionCallback
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest
import timber.log.Timber

class LocationPermissionCallback(
    private val activity: Activity,
    private val event: BaseWeexEvent
) : OnPermissionCallback {

    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        Toast.makeText(activity.applicationContext, "开始定位", Toast.LENGTH_SHORT).show()

        // The location manager is created lazily from the activity held by the event, and reused
        // when the event already has one.
        val uiActivity = event.context.get() as Activity?
        if (event.tencentLocationManager == null && uiActivity != null) {
            event.tencentLocationManager = TencentLocationManager.getInstance(uiActivity)
        }

        val request = TencentLocationRequest.create()
        request.requestLevel = 0
        val error = event.tencentLocationManager!!.requestLocationUpdates(request, event)
        // A nonzero return is the location SDK's error code; it is only logged.
        if (error != 0) {
            Timber.tag("BaseWeexEvent").e("initLocationListener error = %d", error)
        }
    }
}
