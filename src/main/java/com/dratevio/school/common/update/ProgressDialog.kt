/*
 * Wraps a Dialog that shows download progress as a bar and a percent label. The constructor
 * inflates the layout, caps the bar at 100, makes the back button dismiss it and sizes the window
 * to 80% of the screen width. The show, dismiss and cancel methods act only when the showing state
 * calls for it, so repeated calls do nothing.
 */
package com.dratevio.school.common.update

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.dratevio.school.common.R

class ProgressDialog(context: Context) {

    private val dialog: Dialog = Dialog(context)
    private val pbProgress: ProgressBar
    private val tvPercent: TextView


    init {
        val rootView = LayoutInflater.from(context)
            .inflate(R.layout.dialog_download_progress, null, false)
        tvPercent = rootView.findViewById(R.id.tv_percent)
        pbProgress = rootView.findViewById(R.id.pb_progress)
        rootView.findViewById<Button>(R.id.btn_back).setOnClickListener {
            dialog.dismiss()
        }

        pbProgress.max = 100
        dialog.setContentView(rootView)
        dialog.setCancelable(true)
        // The back key can close it, but touches outside it cannot.
        dialog.setCanceledOnTouchOutside(false)

        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val dm = context.resources.displayMetrics
            val lp = window.attributes
            // For example, a 1080 px wide screen gives 864 px.
            lp.width = (dm.widthPixels * 0.8).toInt()
            window.attributes = lp
        }
    }

    fun dismiss() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun show() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun isDismiss(): Boolean {
        return !dialog.isShowing
    }

    fun cancel() {
        if (dialog.isShowing) {
            dialog.cancel()
        }
    }

    fun setProgress(progress: Int) {
        // The animated setProgress(int, boolean) is only available from API 24.
        if (Build.VERSION.SDK_INT >= 24) {
            pbProgress.setProgress(progress, true)
        } else {
            pbProgress.progress = progress
        }
        tvPercent.text = TextUtils.concat(progress.toString(), "%")
    }

    fun setTitle(title: String?) {
        // This writes into the percent label, so the next setProgress call replaces this text.
        tvPercent.text = title
    }
}
