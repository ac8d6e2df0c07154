/*
 * Builds an update prompt from an AppBean's version name and release note and shows it as a
 * dialog. The dialog is built once, on the first call to showDialog, dismissDialog or
 * cancelDialog. Back presses and outside touches cannot close it, so the OK and cancel buttons or
 * the public dismiss and cancel methods close it. This class is the click listener for both
 * buttons; each click dismisses the dialog first, then reports onConfirm or onCancel to the
 * optional listener.
 */
package com.dratevio.school.widget

import android.app.Dialog
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.pgyersdk.javabean.AppBean
import com.dratevio.school.R

class UpdateAppDialog(
    context: Context,
    versionInfo: AppBean,
    private val listener: OnClickDialogButtonListener?
) : View.OnClickListener {

    interface OnClickDialogButtonListener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Kept as a Lazy so the Dialog and its views are built only on first access; context and
     * versionInfo are captured here because they are not stored as properties.
     */
    private val dialogLazy = lazy {
        Dialog(context).apply {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_app, null, false)
            val tvTitle = view.findViewById<TextView>(R.id.tv_title).also {
                // The fixed prefix keeps this string non-empty, so the title is never hidden, even
                // when versionName is empty.
                setTextOrHide(it, "发现新版本:${versionInfo.versionName}")
            }
            val tvVersion = view.findViewById<TextView>(R.id.tv_version).also {
                setTextOrHide(it, "新版本: v${versionInfo.versionName}")
            }
            val tvDesc = view.findViewById<TextView>(R.id.tv_desc).also {
                setTextOrHide(it, versionInfo.releaseNote)//更新内容描述
            }
            view.findViewById<TextView>(R.id.tv_cancel).apply { setOnClickListener(this@UpdateAppDialog) }
            view.findViewById<TextView>(R.id.tv_ok).apply { setOnClickListener(this@UpdateAppDialog) }
            setContentView(view)
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                val dm = context.resources.displayMetrics
                // The window is 70% of the screen width; on a 1080 px wide screen that gives 756
                // px.
                attributes = attributes.apply { width = (dm.widthPixels * 0.7).toInt() }
            }
        }
    }
    private val dialog by dialogLazy

    /**
     * 显示dialog
     */
    fun showDialog() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    /**
     * 消失dialog
     */

    fun dismissDialog() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    /**
     * 取消dialog
     */
    fun cancelDialog() {
        if (dialog.isShowing) {
            dialog.cancel()
        }
    }

    override fun onClick(v: View) {
        // 根据不同id实现点击事件
        when (v.id) {
            R.id.tv_ok -> {//确定
                // The dialog is dismissed before the callback runs, so the listener always sees it
                // closed.
                dismissDialog()
                listener?.onConfirm()
            }
            else -> {//取消
                dismissDialog()
                listener?.onCancel()
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so an empty text leaves no blank space in the layout.
     */
    private fun setTextOrHide(view: TextView, s: String) {
        if (TextUtils.isEmpty(s)) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = s
        }
    }
}
