/*
 * Builds the Weex hosts' loading dialog: Builder collects two flags, then create inflates the
 * shared loading layout into a new LoadingDialog and applies both flags to it. Nothing appears
 * until the caller calls show on the result.
 */
package com.dratevio.school.weex.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.dratevio.school.common.R

/**
 * Loading dialog of the Weex hosts: the shared layout_loading in the loadingDialog style.
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.loadingDialog) {

    /**
     * The context may be null here, but create asserts it is non-null, so a Builder made with null
     * throws when create is called.
     */
    class Builder(private val context: Context?) {
        private var cancelable = false
        private var showMessage = true

        fun setCancelable(cancelable: Boolean): Builder {
            this.cancelable = cancelable
            return this
        }

        fun setShowMessage(showMessage: Boolean): Builder {
            this.showMessage = showMessage
            return this
        }

        fun create(): LoadingDialog {
            val dialog = LoadingDialog(context!!)
            val view = View.inflate(context, R.layout.layout_loading, null)
            view.findViewById<TextView>(R.id.tvLoading).visibility = if (showMessage) View.VISIBLE else View.GONE
            dialog.setContentView(view)
            dialog.setCancelable(cancelable)
            // Touches outside the dialog never cancel it, even when cancelable is true; then only
            // the back key can cancel it.
            dialog.setCanceledOnTouchOutside(false)
            return dialog
        }
    }
}
