/*
 * Draws the camera focus marker as a three-state view: idle, focusing and finishing. focus moves
 * idle to focusing. focusSuccess or focusFail move focusing to finishing with their own drawable
 * and schedule Disappear after 600 ms. Disappear clears the background and returns to idle. Calls
 * out of this order are ignored, while focusCancel resets the view at once from any state.
 */
package com.dratevio.school.video.widgets

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import com.dratevio.school.common.R

class FocusIndicator(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    //对焦状态
    private var state: Int = 0

    /**
     * A single Runnable instance, so removeCallbacks in focusCancel finds and drops the one posted
     * by focusSuccess or focusFail.
     */
    private val mDisappear = Disappear()

    /**
     * 开始对焦
     */
    fun focus() {
        // Ignored while a previous focus is still showing; the view must be back at idle first.
        if (state == STATE_IDLE) {
            setBackgroundResource(R.drawable.ic_focus_focusing)
            state = STATE_FOCUSING
        }
    }

    /**
     * 对焦成功
     */
    fun focusSuccess() {
        if (state ==
            STATE_FOCUSING
        ) {
            setBackgroundResource(R.drawable.ic_focus_focused)
            postDelayed(
                    mDisappear,
                    DISAPPEAR_TIMEOUT.toLong()
            )
            // Until Disappear runs, further focus calls are ignored.
            state = STATE_FINISHING
        }
    }

    /**
     * 对焦失败
     */
    fun focusFail() {
        if (state ==
            STATE_FOCUSING
        ) {
            setBackgroundResource(R.drawable.ic_focus_failed)
            postDelayed(
                    mDisappear,
                    DISAPPEAR_TIMEOUT.toLong()
            )
            state = STATE_FINISHING
        }
    }

    /**
     * 取消对焦
     */
    fun focusCancel() {
        animate().cancel()
        // Removing the pending callback before running it directly keeps it from firing later on
        // top of a newly started focus.
        removeCallbacks(mDisappear)
        mDisappear.run()
        // Scale goes back to 1 because cancelling the animation leaves it at whatever value it had
        // reached.
        scaleX = 1f
        scaleY = 1f
    }

    private inner class Disappear : Runnable {

        override fun run() {
            if (Build.VERSION.SDK_INT >= 16) {
                setBackground(null)
            } else if (Build.VERSION.SDK_INT >= 16) {
                setBackground(null)
            } else {
                @Suppress("DEPRECATION")
                setBackgroundDrawable(null)
            }
            // Returning to idle is what lets the next focus call take effect.
            state = STATE_IDLE
        }
    }

    companion object {
        /**
         * Milliseconds between a success or failure drawable appearing and its removal.
         */
        private const val DISAPPEAR_TIMEOUT = 600
        //初始状态
        private const val STATE_IDLE = 0
        //开始聚焦
        private const val STATE_FOCUSING = 1
        //聚焦完成
        private const val STATE_FINISHING = 2
    }
}
