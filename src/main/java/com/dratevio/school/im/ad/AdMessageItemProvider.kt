/*
 * Draws ad messages in a conversation and forwards taps on them. newView inflates the row and
 * stores a ViewHolder in the view's tag. bindView reads that holder back and shows or hides the
 * text and the image for each message, so it relies on views built by newView. Clicks go to the
 * listener passed to the constructor, and both summary methods return no text.
 */
package com.dratevio.school.im.ad

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.im.R
import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.provider.IContainerItemProvider

@ProviderTag(
    messageContent = AdMessage::class,
    showReadState = false,
    showProgress = false
)
class AdMessageItemProvider(private val adMessageClickListener: IAdMessageClickListener) :
    IContainerItemProvider.MessageProvider<AdMessage>() {

    override fun newView(context: Context?, group: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.im_message_ad, null)
        val holder = ViewHolder().apply {
            tvAdContent = view.findViewById(R.id.tvAdContent)
            ivAdImg = view.findViewById(R.id.ivAdImg)
            layout = view.findViewById(R.id.rc_layout)
        }
        view.tag = holder
        return view
    }

    override fun bindView(
        v: View?,
        position: Int,
        content: AdMessage?,
        message: UIMessage?
    ) {
        // The cast fails unless the view came from newView. With a null content both the text and
        // the image are hidden, since isEmpty treats null as empty.
        val holder = v?.tag as ViewHolder

        if (!TextUtils.isEmpty(content?.extra)) {
            holder.tvAdContent?.visibility = View.VISIBLE
            // The extra text goes through a SpannableStringBuilder so that AndroidEmoji.ensure can
            // work on it before display.
            val builder = SpannableStringBuilder(content?.extra)
            AndroidEmoji.ensure(builder)
            holder.tvAdContent?.text = builder
        } else {
            holder.tvAdContent?.visibility = View.GONE
        }

        when {
            !TextUtils.isEmpty(content?.image) -> {
                holder.ivAdImg?.visibility = View.VISIBLE
                ImageLoader.get()
                    .loadUrl(holder.ivAdImg!!, content?.image!!)
            }
            else -> {
                holder.ivAdImg?.visibility = View.GONE
            }
        }

        // Set on every bind, always the left bubble, whatever the message direction.
        holder.layout?.setBackgroundResource(R.drawable.rc_ic_bubble_left_bg)
    }

    /**
     * Gives an empty summary when a context is passed and null when none is.
     */
    override fun getContentSummary(context: Context?, data: AdMessage?): Spannable = SpannableString("")

    override fun getContentSummary(data: AdMessage?): Spannable? = null

    override fun onItemClick(view: View?, position: Int, content: AdMessage?, message: UIMessage?) {
        adMessageClickListener.onAdClick(view, content)
    }

    private class ViewHolder {
        var tvAdContent: TextView? = null
        var ivAdImg: ImageView? = null
        var layout: LinearLayout? = null
    }
}
