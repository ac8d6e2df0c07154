/*
 * Places a popup relative to an anchor view: above it when the space above fits the popup's
 * height, otherwise below when the space below fits, otherwise centered. The space below is
 * measured against the screen height minus the status bar.
 */
package com.dratevio.school.im.utils

import android.view.Gravity
import android.view.View
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.utils.ScreenUtils
import razerdp.basepopup.BasePopupWindow

object PopupWindowPositionHelper {

    fun showPopupWindow(popupWindow: BasePopupWindow, anchorView: View) {
        val h = anchorView.height
        val anchorLoc = IntArray(2)
        anchorView.getLocationOnScreen(anchorLoc)
        val popH = popupWindow.height
        val screenHeight = ScreenUtils.getScreenHeight(ContextHolder.getContext()) -
                ScreenUtils.getStatusBarHeight(ContextHolder.getContext())
        // The space above is the anchor's screen y. Example: 2000 screen minus 80 status bar gives
        // 1920; an anchor at y 300 with height 100 leaves 1520 below, so a popup 400 high goes
        // below.
        val anchorBottom = anchorLoc[1]
        val windowBottom = screenHeight - h - anchorLoc[1]
        if (anchorBottom >= popH) {
            // 顶部
            popupWindow.onAnchorTop()
            popupWindow.setPopupGravity(Gravity.TOP)
        } else if (windowBottom >= popH) {
            // 底部
            popupWindow.onAnchorBottom()
            popupWindow.setPopupGravity(Gravity.BOTTOM)
        } else {
            // 居中
            popupWindow.setPopupGravity(Gravity.CENTER)
        }
        popupWindow.showPopupWindow(anchorView)
    }
}
