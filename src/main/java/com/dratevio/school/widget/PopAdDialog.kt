/*
 * Wraps a platform Dialog that shows one ad image with a close button. init inflates the layout,
 * wires both clicks, sizes the window and starts loading the first image. show and dismiss act
 * only when the showing state must change, so repeated calls do nothing. Ad statistics go through
 * AdHelper on show and on a click with a link.
 */
package com.dratevio.school.widget

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.ImageView

import com.dratevio.school.R
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.ad.model.AdItem
import com.dratevio.school.base.dp2px
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.start.AdActivity

import java.lang.ref.WeakReference

class PopAdDialog(context: Context, private val adData: AdItem) {

    /**
     * Held weakly and used to launch AdActivity from the click handler. If the context is gone,
     * the page is not opened, but the click statistic is still sent.
     */
    private var weakContext: WeakReference<Context> = WeakReference(context)
    private val dialog = Dialog(context)

    init {
        val contentView: View = View.inflate(context, R.layout.dialog_pop_ad, null)
        val ivClose: ImageView = contentView.findViewById(R.id.ivClose)
        val ivAd: ImageView = contentView.findViewById(com.lx.backhome.R.id.ivAd)
        ivClose.setOnClickListener { dismiss() }
        // The page opens only when open_type is non-zero and link is non-empty. The dialog is
        // dismissed on every click either way.
        ivAd.setOnClickListener {
            if (adData.open_type != 0) {
                val link = adData.link
                if (link.isNullOrEmpty().not()) {
                    weakContext.get()?.let {
                        AdActivity.showActivity(
                            it, WebViewParameter.WebParameterBuilder()
                                .setUrl(link).setShowWebPageTitle(true)
                                .setShowProgress(true)
                                .setAllowAutoStartPlayMedia(true)
                                .setReloadable(true)
                                .setReloadType(ERefreshWebType.ClickRefresh)
                                .setCanHistoryGoBackOrForward(true).build()
                        )
                    }
                    adData.id?.let { id ->
                        AdHelper.adStatistics(id, 2)
                    }
                }
            }
            dismiss()
        }
        dialog.setContentView(contentView)
        // Back presses and outside touches cannot close the dialog, so only the close button or
        // the ad image dismisses it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // On each show, the close button grows from scale 0 to 1 over 300 ms after a 200 ms delay.
        dialog.setOnShowListener {
            ivClose.scaleX = 0F
            ivClose.scaleY = 0F
            ivClose.animate().scaleX(1F).scaleY(1F).setDuration(300).setStartDelay(200).start()
            adData.id?.let { id ->
                AdHelper.adStatistics(id, 1)
            }
        }
        dialog.window?.run {
            setBackgroundDrawableResource(android.R.color.transparent)
            val displayMetrics = context.resources.displayMetrics
            val width = displayMetrics.widthPixels
            // The window width is 80% of the screen width, so 1080 px gives 864.
            attributes = attributes.apply {
                this.width = (width * 0.8).toInt()
            }
        }
        // Only the first image is used, with corners rounded by 8 dp converted to pixels. A null
        // or empty list leaves the image view unset.
        adData.image?.let {
            if (it.isNotEmpty()) {
                ImageLoader.get().loadRoundRectImage(ivAd, it[0], dp2px(context, 8F).toInt())
            }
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
}
