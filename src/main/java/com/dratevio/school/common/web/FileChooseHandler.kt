/*
 * Holds the pending ValueCallback for a file chooser and answers it once. chooseFile asks for the
 * storage permission group, and on grant it opens ImagePicker for a single item with request code
 * 101. A later onFileChoose call delivers the picked Uri to whichever callback is set. If the
 * permission is denied before the picker opens, both callbacks receive null. Either way, each
 * answered callback is cleared.
 */
package com.dratevio.school.common.web

import android.net.Uri
import android.webkit.ValueCallback
import androidx.fragment.app.Fragment
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.dratevio.school.common.utils.ImagePicker
import com.dratevio.school.common.utils.PickOptionBuilder
import com.yanzhenjie.permission.PermissionInterceptor

class FileChooseHandler {
    var valueCallback: ValueCallback<Uri>? = null
    var valueCallback2: ValueCallback<Array<Uri>>? = null
    /**
     * Only one callback fires. When valueCallback is set, its let returns Unit, so the elvis
     * branch never runs. Each callback is nulled after use, so a second call does nothing.
     */
    fun onFileChoose(uri: Uri) {
        valueCallback?.let {
            it.onReceiveValue(uri)
            valueCallback = null
        } ?: valueCallback2?.let {
            it.onReceiveValue(arrayOf(uri))
            valueCallback2 = null
        }
    }

    fun chooseFile(fragment: Fragment) {
        XXPermissions.with(fragment)
            .permission(Permission.Group.STORAGE)
            .interceptor(PermissionInterceptor())
            .request(object : OnPermissionCallback {
                // This flag belongs to one permission request, so every chooseFile call starts
                // with it false.
                private var picking = false

                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    picking = true
                    val option = PickOptionBuilder()
                        .single(true)
                        .maxSelectNum(1)
                        .build()
                    // requireActivity throws if the fragment is no longer attached when the grant
                    // arrives.
                    ImagePicker.pick(fragment.requireActivity(), option, 101, fragment)
                }

                override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                    super.onDenied(permissions, doNotAskAgain)
                    // A partial grant has already opened the picker; its result answers the page.
                    if (picking) return
                    // Null tells the waiting callback that no file was chosen. Both forms are
                    // answered and cleared, since either may be the one that is set.
                    valueCallback?.onReceiveValue(null)
                    valueCallback = null
                    valueCallback2?.onReceiveValue(null)
                    valueCallback2 = null
                }
            })

    }
}
