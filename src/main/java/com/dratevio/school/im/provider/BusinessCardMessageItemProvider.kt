/*
 * Renders business-card messages in the chat list and builds their conversation-list summary text.
 * newView inflates the card layout and stores a ViewHolder in the view tag. bindView reads that
 * tag back, so it depends on the view having come from newView. Clicking a card posts a CartEvent
 * carrying the card's id on the default EventBus.
 */
package com.dratevio.school.im.provider

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dratevio.school.export.ImageLoader
import com.dratevio.school.im.R
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.weex.event.CartEvent

import io.rong.imkit.RongIM
import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.userInfoCache.RongUserInfoManager
import io.rong.imkit.widget.AsyncImageView
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.model.Message

import java.util.Locale

import org.greenrobot.eventbus.EventBus

@ProviderTag(
    messageContent = BusinessCardMessage::class,
    showProgress = false,
    showReadState = false
)
class BusinessCardMessageItemProvider :
    IContainerItemProvider.MessageProvider<BusinessCardMessage>() {
    override fun newView(context: Context?, parent: ViewGroup?): View {
        // Inflated without a parent, so the inflater does not apply layout params from the
        // layout's root element.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.im_message_business_card, null)
        val holder = ViewHolder()
        holder.ivImage = view.findViewById(R.id.ivImage) as AsyncImageView?
        holder.tvName = view.findViewById(R.id.tvName) as TextView?
        holder.tvRelation = view.findViewById(R.id.tvRelation) as TextView?
        holder.layout = view.findViewById(R.id.rc_layout) as ConstraintLayout?

        view.tag = holder
        return view
    }

    override fun bindView(
        v: View?,
        position: Int,
        businessCard: BusinessCardMessage?,
        message: UIMessage?
    ) {
        // A view whose tag is not a ViewHolder makes this cast throw.
        val holder = v?.tag as ViewHolder
        // The avatar is set only when the card has an image URL. A cached user-info entry for the
        // card's id takes precedence and its portrait URI is loaded. Otherwise the card's own URL
        // is used, with ic_default_portrait as the fallback resource.
        if (!TextUtils.isEmpty(businessCard?.imgUrl) && businessCard != null) {
            val userInfo = RongUserInfoManager.getInstance().getUserInfo(businessCard.id)
            if (userInfo != null && holder.ivImage != null) {
                ImageLoader.get().loadUrl(holder.ivImage!!, userInfo.portraitUri)
            } else {
                holder.ivImage?.setAvatar(businessCard.imgUrl, R.drawable.ic_default_portrait)
            }
        }
        // An empty name clears the text; emoji spans are applied before display.
        if (!TextUtils.isEmpty(businessCard?.name)) {
            val emojiStr = SpannableStringBuilder(businessCard?.name)
            AndroidEmoji.ensure(emojiStr)
            holder.tvName?.text = emojiStr
        } else {
            holder.tvName?.text = ""
        }
        // extra is shown unchanged as the relation line, including when it is null.
        holder.tvRelation?.text = businessCard?.extra
        if (message?.messageDirection == Message.MessageDirection.SEND) {
            holder.layout?.setBackgroundResource(R.drawable.rc_ic_bubble_left_bg)
        } else {
            holder.layout?.setBackgroundResource(R.drawable.rc_ic_bubble_left_bg)
        }
    }

    /**
     * This context-free variant gives no summary; the Context overload below builds the text.
     */
    override fun getContentSummary(data: BusinessCardMessage?): Spannable? {
        return null
    }

    override fun onItemClick(
        view: View?,
        position: Int,
        businessCard: BusinessCardMessage?,
        message: UIMessage?
    ) {
        // Nothing is posted when the card or its id is null.
        businessCard?.id?.let { CartEvent(it) }?.let { EventBus.getDefault().post(it) }
    }

    /**
     * Chooses one of three summaries. A bracketed card label is used when data is null or the
     * sender id or name is empty. The to_others clause, filled with the card name, is used when
     * the current user sent the card. Otherwise the to_me clause gets the sender name then the
     * card name: sender A sharing card B gives format(to_me, A, B). With a null context, both
     * clause branches format an empty pattern.
     */
    override fun getContentSummary(context: Context?, data: BusinessCardMessage?): Spannable? {
        return if (data == null || TextUtils.isEmpty(data.sendUserId) ||
            TextUtils.isEmpty(data.sendUserName)
        ) SpannableString("[${context?.resources?.getString(R.string.im_chat_plugin_label_business_card)}]")
        else if (data.sendUserId == RongIM.getInstance().currentUserId) SpannableString(
            String.format(
                Locale.CHINESE,
                context?.getString(R.string.im_recommend_clause_to_others) ?: "",
                data.name
            )
        ) else SpannableString(
            String.format(
                Locale.CHINESE,
                context?.getString(R.string.im_recommend_clause_to_me) ?: "",
                data.sendUserName,
                data.name
            )
        )
    }

    private class ViewHolder {
        var ivImage: AsyncImageView? = null
        var tvName: TextView? = null
        var tvRelation: TextView? = null
        var layout: ConstraintLayout? = null
    }
}
