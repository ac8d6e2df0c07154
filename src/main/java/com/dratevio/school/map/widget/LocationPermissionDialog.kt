/*
 * Shows a dialog that tells the user location access is unavailable, with its title, body and
 * button text picked by the type passed in: one text set for location settings and one for app
 * settings. The constructor inflates the layout, sets the texts, routes clicks on the close icon
 * and the OK text to this object's onClick, and sizes the window. show, dismiss and cancel act
 * only when the dialog is not already in the wanted state, so repeated calls are harmless. OK
 * dismisses the dialog and then passes the constructor's type to the listener, while the close
 * icon only dismisses.
 */
package com.dratevio.school.map.widget

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.dratevio.school.common.R

class LocationPermissionDialog(context: Context, @param:Type private val type: Int, private val listener: OnClickButtonListener?) : View.OnClickListener {

    private val dialog: Dialog

    init {
        this.dialog = Dialog(context)

        val content = LayoutInflater.from(context).inflate(R.layout.map_dialog_location_permission, null, false)

        val tvTitle = content.findViewById<TextView>(R.id.tvTitle)
        val tvContent = content.findViewById<TextView>(R.id.tvContent)
        val tvOK = content.findViewById<TextView>(R.id.tvOK)
        // A type other than the two constants leaves the three texts as the layout defines them,
        // though both buttons are still wired.
        if (type == TYPE_LOCATION_SETTINGS) {
            tvTitle.setText(R.string.map_location_permission_not_be_enabled)
            tvContent.setText(R.string.map_location_permission_request_opened)
            tvOK.setText(R.string.map_location_permission_go_to_open)
        } else if (type == TYPE_APP_SETTINGS) {
            tvTitle.setText(R.string.map_location_permission_not_be_granted)
            tvContent.setText(R.string.map_location_permission_request_granted)
            tvOK.setText(R.string.map_location_permission_go_to_grant)
        }

        content.findViewById<View>(R.id.ivClose).setOnClickListener(this)
        tvOK.setOnClickListener(this)

        dialog.setContentView(content)
        // With back-key and outside-touch cancelling off, the dialog closes only through ivClose,
        // tvOK or the methods below.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        //设置宽度为屏宽80%
        val window = dialog.window
        window?.let {
            it.setBackgroundDrawableResource(android.R.color.transparent)
            val width = context.resources.displayMetrics.widthPixels
            val attributes = it.attributes
            // The window is 80% of the screen width in pixels, truncated; for example, a width of
            // 1081 px gives 864 px.
            attributes.width = (width * 0.8).toInt()
            it.attributes = attributes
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

    fun cancel() {
        if (dialog.isShowing) {
            dialog.cancel()
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.ivClose) {
            dismiss()
        } else if (id == R.id.tvOK) {
            dismiss()
            // The listener gets back the type given to the constructor, for example
            // TYPE_APP_SETTINGS (2), so one listener can tell the two dialog kinds apart.
            listener?.onClick(type)
        }
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class Type

    interface OnClickButtonListener {
        fun onClick(type: Int)
    }

    companion object {

        // 系统位置设置界面
        const val TYPE_LOCATION_SETTINGS = 1
        // 系统应用详情界面
        const val TYPE_APP_SETTINGS = 2
    }

}
