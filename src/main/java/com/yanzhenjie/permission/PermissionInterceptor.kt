package com.yanzhenjie.permission

import android.content.Context
import com.hjq.permissions.IPermissionInterceptor
import com.hjq.permissions.OnPermissionCallback
import com.hjq.toast.Toaster

/**
 * The app's interceptor for XXPermissions requests: a denial is told to the user in a toast, then
 * the callback's onDenied runs.
 */
class PermissionInterceptor : IPermissionInterceptor {

    override fun deniedPermissions(
        context: Context,
        allPermissions: MutableList<String>,
        deniedPermissions: MutableList<String>,
        never: Boolean,
        callback: OnPermissionCallback?
    ) {
        // A permanent denial can only be undone in the system settings.
        Toaster.show(if (never) "权限被永久拒绝，请在系统设置中手动授予权限" else "授权失败，请正确授予权限")
        super.deniedPermissions(context, allPermissions, deniedPermissions, never, callback)
    }
}
