/*
 * Sets up Bugly crash reporting. The strategy attaches the X5 WebView crash message to each report
 * and uploads only from the main process, or when the process name is unknown. Reports are tagged
 * with the logged-in user's mobile, falling back to the user id.
 */
package com.dratevio.school.common.utils

import android.content.Context

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.models.UserInfoHolder
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.WebView

import java.util.LinkedHashMap

object CrashManager {

    const val TAG = "crash_tag"

    fun init(context: Context) {
        val packageName: String = context.getPackageName()
        // Null when the current process name cannot be found; the upload rule below treats that as
        // the main process.
        val processName: String? = ProcessInfoUtils.getCurrentProcessName(context)
        // 建立策略对象
        val strategy = CrashReport.UserStrategy(context)
        // 崩溃时附带 X5 内核的崩溃信息一起上报
        strategy.setCrashHandleCallback(object : CrashReport.CrashHandleCallback() {
            override fun onCrashHandleStart(
                crashType: Int, errorType: String?,
                errorMessage: String?, errorStack: String?
            ): Map<String, String> {
                val map = LinkedHashMap<String, String>()
                // This reads the context from ContextHolder at crash time, not the context passed
                // to init.
                val crashExtraMessage = WebView.getCrashExtraMessage(ContextHolder.getContext())
                map["x5crashInfo"] = crashExtraMessage
                return map
            }
        })
        // 只在主进程（或无法获取进程名时）上报
        strategy.setUploadProcess(processName == null || processName == packageName)

        // 第三个参数为SDK调试模式开关
        CrashReport.initCrashReport(context.applicationContext, "YOUR_BUGLY_APP_ID", false, strategy)

        // 设置登录用户
        val currentUser = UserInfoHolder.getCurrentUser()
        // With no user logged in at init, no user id is set, and later logins are not picked up
        // here.
        if (currentUser != null) {
            CrashReport.setUserId(currentUser.mobile ?: currentUser.user_id)
        }
    }
}
