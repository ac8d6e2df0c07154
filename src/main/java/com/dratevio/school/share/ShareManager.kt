/*
 * Sets up the Umeng SDK with an app key and channel, and registers the WeChat and QQ Zone app ids
 * and secrets used for sharing.
 */
package com.dratevio.school.share

import android.content.Context
import com.umeng.commonsdk.UMConfigure
import com.umeng.socialize.PlatformConfig

object ShareManager {
    fun init(context: Context) {
        // Passing the application context avoids keeping a reference to an Activity.
        UMConfigure.init(
            context.applicationContext,
            "YOUR_UMENG_APP_KEY", "YingYongBao",
            UMConfigure.DEVICE_TYPE_PHONE,
            ""
        )
        PlatformConfig.setWeixin(
            "YOUR_WX_APP_ID",
            "YOUR_WX_APP_SECRET"
        )
        PlatformConfig.setQQZone(
            "YOUR_QQ_APP_ID",
            "YOUR_QQ_APP_KEY"
        )
    }
}
