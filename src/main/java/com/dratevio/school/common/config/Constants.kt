package com.dratevio.school.common.config

/**
 * App-wide settings. The backend hosts are settings: tests and runs point them at the backend
 * stand-in with the system property `school.base.url` (read each time, so a new value takes effect
 * at the next Retrofit init).
 */
object Constants {

    /** The backend gateway (`v4` + goms_action); ends with "/". */
    val BASE_URL: String
        get() = System.getProperty("school.base.url", "https://api.campus-app.example/")

    /** Where uploaded OSS objects are read (`BASE_OSS_URL/<object key>`); by default the gateway host. */
    val BASE_OSS_URL: String
        get() = System.getProperty("school.oss.url", BASE_URL.removeSuffix("/"))

    /** The discovery tab's web page. */
    val DISCOVERY_URL: String
        get() = System.getProperty("school.discovery.url", BASE_URL + "discovery/index.html")

    /** Debug environment: staging bundles and the test screen (`-Dschool.debug=true`). */
    val ENVIRONMENT_DEBUG: Boolean
        get() = java.lang.Boolean.getBoolean("school.debug")

    /** The gateway credentials for /v4/gettoken (those of the backend stand-in). */
    val GATEWAY_INFO = GatewayInfo("school-app", "school-secret")

    const val IM_APP_KEY = "YOUR_RONGCLOUD_APP_KEY"

    /** Lets the next logout or token-invalid event open the login page once; Main sets it again. */
    @JvmField
    var IS_CAN_BACK_LOGIN = true

    class GatewayInfo(val appId: String, val appSecret: String)
}
