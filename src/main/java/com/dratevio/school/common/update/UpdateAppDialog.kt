/*
 * Builds a non-cancelable dialog from dialog_update_app showing the version's title, number and
 * description, and reports the pressed button to the optional listener after dismissing. Back
 * presses and outside touches are ignored, so only the buttons close it; for a forced update only
 * OK remains.
 */
package com.dratevio.school.common.update

import android.app.Activity
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dratevio.school.common.R
import com.dratevio.school.common.update.api.result.VersionInfoResponseBean

/**
 * Offers the newer version; a forced update (is_check == 1) has no cancel button.
 */
class UpdateAppDialog(
    activity: Activity,
    versionInfo: VersionInfoResponseBean,
    private val listener: OnClickDialogButtonListener?
) {

    interface OnClickDialogButtonListener {
        fun onOK()
        fun onCancel()
    }

    private val dialog = Dialog(activity).apply {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_update_app, null, false)
        view.findViewById<TextView>(R.id.tv_title).text = versionInfo.title
        // Both v1.2.3 and 1.2.3 show as 新版本: v1.2.3.
        view.findViewById<TextView>(R.id.tv_version).text = "新版本: v${versionInfo.version.removePrefix("v")}"
        view.findViewById<TextView>(R.id.tv_desc).text = versionInfo.desc
        view.findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            dismiss()
            listener?.onOK()
        }
        view.findViewById<TextView>(R.id.tv_cancel).apply {
            // Any is_check other than 1 keeps the cancel button.
            visibility = if (versionInfo.is_check == 1) View.GONE else View.VISIBLE
            setOnClickListener {
                dismiss()
                listener?.onCancel()
            }
        }
        setContentView(view)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    fun show() {
        // Calling show while already showing does nothing.
        if (!dialog.isShowing) dialog.show()
    }
}
