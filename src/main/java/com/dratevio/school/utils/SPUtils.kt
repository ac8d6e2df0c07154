package com.dratevio.school.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes single values in the app's preferences file by the value's type.
 */
object SPUtils {
    /** App sets it to "<package>.pref" at start. */
    var FILE_NAME = "share_data"

    /** Int, Boolean, Long and Float keep their type; anything else is stored as its text. */
    fun put(context: Context, key: String, value: Any?) {
        val editor = preferences(context).edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value?.toString())
        }
        editor.apply()
    }

    /** Read with the type of defaultValue, which is returned when the key is absent. */
    fun get(context: Context, key: String, defaultValue: Any?): Any? {
        val preferences = preferences(context)
        return when (defaultValue) {
            is Int -> preferences.getInt(key, defaultValue)
            is Boolean -> preferences.getBoolean(key, defaultValue)
            is Long -> preferences.getLong(key, defaultValue)
            is Float -> preferences.getFloat(key, defaultValue)
            else -> preferences.getString(key, defaultValue as String?)
        }
    }

    fun remove(context: Context, key: String) {
        preferences(context).edit().remove(key).apply()
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
