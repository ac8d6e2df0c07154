/*
 * Permission result handler: granting does nothing, and denial only runs OnPermissionCallback's
 * default onDenied.
 */
package com.dratevio.school.im.fragment

import com.hjq.permissions.OnPermissionCallback

/**
 * Voice input permission callback
 *
 */
class VoiceInputPermissionCallback : OnPermissionCallback {

    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
    }

    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
        super.onDenied(permissions, doNotAskAgain)
    }
}
