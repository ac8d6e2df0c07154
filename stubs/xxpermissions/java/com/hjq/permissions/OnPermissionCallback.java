// Stand-in for XXPermissions' OnPermissionCallback (com.hjq.permissions): the result of a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** The granted permissions; all is true when every requested one was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** The denied permissions; never is true when one of them can no longer be asked for. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
