package com.dratevio.school.common.token

import android.content.Context
import com.dratevio.school.base.ContextHolder

/**
 * The user token (goms_user) and the gateway access token (access_token), kept in the app's
 * preferences so they survive a restart. Empty when there is none.
 */
object GlobalTokenHolder {

    private const val KEY_TOKEN = "goms_user"
    private const val KEY_ACCESS_TOKEN = "access_token"

    private val preferences
        get() = ContextHolder.getContext().getSharedPreferences("global_token", Context.MODE_PRIVATE)

    /** getToken() as a property. */
    val token: String
        @JvmName("token") get() = getToken()

    fun getToken(): String = preferences.getString(KEY_TOKEN, null) ?: ""

    fun setToken(token: String?) = preferences.edit().putString(KEY_TOKEN, token).apply()

    fun getAccessToken(): String = preferences.getString(KEY_ACCESS_TOKEN, null) ?: ""

    fun setAccessToken(accessToken: String?) = preferences.edit().putString(KEY_ACCESS_TOKEN, accessToken).apply()

    fun clearAll() = preferences.edit().clear().apply()
}
