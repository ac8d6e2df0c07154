/*
 * Remembers the most recent WXSDKInstance weakly, so holding it here does not keep it alive. Get
 * returns null after clear, after null is set, or once the instance is collected.
 */
package com.dratevio.school.weex

import com.taobao.weex.WXSDKInstance

import java.lang.ref.WeakReference

object WeexInstanceHolder {

    private var wxSDKInstanceRef: WeakReference<WXSDKInstance>? = null

    fun getWxSDKInstance(): WXSDKInstance? {
        return wxSDKInstanceRef?.get()
    }

    fun setWxSDKInstance(wxSDKInstance: WXSDKInstance?) {
        wxSDKInstanceRef?.clear()
        wxSDKInstanceRef = WeakReference(wxSDKInstance)
    }

    fun clear() {
        wxSDKInstanceRef?.clear()
        wxSDKInstanceRef = null
    }
}
