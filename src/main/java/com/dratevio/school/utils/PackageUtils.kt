package com.dratevio.school.utils

import android.content.Context

import androidx.core.content.pm.PackageInfoCompat

/**
 * 获取包信息的 Kit 类
 */
object PackageUtils {
    /**
     * 获得 App 版本名称
     *
     * @param context 上下文，如 Activity 等，用于获得 PackageManager
     * @return App 版本名称
     */
    fun getAppVersionName(context: Context): String {
        var appVersionName: String? = ""
        try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            appVersionName = packageInfo.versionName
        } catch (e: Exception) {
        }
        // A null or missing versionName becomes "", so the following !! never throws.
        if (appVersionName.isNullOrEmpty()) appVersionName = ""
        return appVersionName!!
    }

    /**
     * 获得 App 版本号
     *
     * @param context 上下文，如 Activity 等，用于获得 PackageManager
     * @return App 版本号
     */
    fun getAppVersionCode(context: Context): Long {
        // Stays -1 when the package info lookup fails.
        var version = -1L
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Combines versionCodeMajor and versionCode into one Long on platforms that have both.
            version = PackageInfoCompat.getLongVersionCode(packageInfo)
        } catch (e: Exception) {
        }
        return version
    }
}
