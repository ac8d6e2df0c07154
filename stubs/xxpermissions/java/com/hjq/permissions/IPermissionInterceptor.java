// Stand-in for XXPermissions' IPermissionInterceptor (com.hjq.permissions): sits between a request's
// outcome and its callback; the defaults pass the outcome straight on.
package com.hjq.permissions;

import android.content.Context;

import java.util.List;

public interface IPermissionInterceptor {

    default void grantedPermissions(Context context, List<String> allPermissions, List<String> grantedPermissions,
                                    boolean all, OnPermissionCallback callback) {
        if (callback != null) callback.onGranted(grantedPermissions, all);
    }

    default void deniedPermissions(Context context, List<String> allPermissions, List<String> deniedPermissions,
                                   boolean never, OnPermissionCallback callback) {
        if (callback != null) callback.onDenied(deniedPermissions, never);
    }
}
