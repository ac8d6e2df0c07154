/*
 * Displays business-card messages in the RongIM chat list and builds their one-line summaries.
 * newView inflates the card layout and stores a ViewHolder in the view's tag, which bindView reads
 * back to fill the avatar, name and relation fields. Taps go to the listener given to the
 * constructor. The summary is a bracketed label when sender data is missing, otherwise a sentence
 * that depends on whether the current user sent the card.
 */
package com.dratevio.school.im.card

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.dratevio.school.im.R

import io.rong.imkit.RongIM
import io.rong.imkit.emoticon.AndroidEmoji
import io.rong.imkit.model.ProviderTag
import io.rong.imkit.model.UIMessage
import io.rong.imkit.widget.AsyncImageView
import io.rong.imkit.widget.provider.IContainerItemProvider

import java.util.Locale

@ProviderTag(
    messageContent = BusinessCardMessage::class,
    showReadState = false,
    showProgress = false
)
class BusinessCardMessageItemProvider(private val clickListener: IBusinessCardMessageClickListener) :
    IContainerItemProvider.MessageProvider<BusinessCardMessage>() {

        /**
         * The single-argument overload returns null; the text shown in summaries is built by the
         * context-taking overload below.
         */
        override fun getContentSummary(data: BusinessCardMessage?): Spannable? {
            return null
        }

        override fun bindView(
            view: View?,
            position: Int,
            data: BusinessCardMessage?,
            message: UIMessage?
        ) {
            // The cast throws for a null view or one whose tag is not a ViewHolder, so every view
            // bound here must come from newView.
            val holder = view?.tag as ViewHolder

            // A null or empty imgUrl skips the avatar call; otherwise the URL itself is the avatar
            // source, with rc_default_portrait as the default resource.
            if (!TextUtils.isEmpty(data?.imgUrl)) {
                val targetId = data?.imgUrl
                holder.imageView?.setAvatar(targetId, R.drawable.rc_default_portrait)
            }

            if (!TextUtils.isEmpty(data?.name)) {
                val contactName = SpannableStringBuilder(data?.name)
                // ensure works on the mutable builder, which is why the name is wrapped in a
                // SpannableStringBuilder instead of being set as plain text.
                AndroidEmoji.ensure(contactName)
                holder.nameView?.text = contactName
            } else {
                // The name is cleared explicitly so a reused view does not keep the previous
                // card's name.
                holder.nameView?.text = ""
            }

            // A null extra leaves the relation view empty, since TextView shows null text as
            // blank.
            holder.relationView?.text = data?.extra

            holder.layout?.run {
                // The left bubble background is applied to every card, whichever side the message
                // is on.
                setBackgroundResource(R.drawable.rc_ic_bubble_left)
            }

        }

        override fun onItemClick(
            view: View?,
            position: Int,
            content: BusinessCardMessage?,
            message: UIMessage?
        ) {
            clickListener.onBusinessCardClick(view, content)
        }

        override fun newView(context: Context?, group: ViewGroup?): View {
            // Inflating with a null parent means the root's XML layout params are not resolved
            // against the group.
            val view = LayoutInflater.from(context).inflate(R.layout.im_message_business_card, null)
            val holder = ViewHolder()

            holder.imageView = view.findViewById(R.id.ivImage)
            holder.nameView = view.findViewById(R.id.tvName)
            holder.relationView = view.findViewById(R.id.tvRelation)
            holder.layout = view.findViewById(R.id.rc_layout)

            view.tag = holder
            return view
        }

        /**
         * For example, when another user "A" sends a card for "B", the to_me format gets ("A",
         * "B"); when the current user sent it, the to_others format gets only "B". With a null
         * context the format string is empty.
         */
        override fun getContentSummary(context: Context?, data: BusinessCardMessage?): Spannable {
            // Falls back to the bracketed card label when data is null or either sender field is
            // null or empty.
            val summary = if (data == null || data.sendUserId.isNullOrEmpty() || data.sendUserName.isNullOrEmpty()) {
                val str: String? = context?.resources?.getString(R.string.im_chat_plugin_label_business_card)
                SpannableString("[$str]")
            } else {
                if (data.sendUserId.equals(RongIM.getInstance().currentUserId)) {
                    SpannableString(
                            String.format(Locale.CHINESE,
                                    context?.getString(R.string.im_recommend_clause_to_others)
                                            ?: "",
                                    data.name))
                } else {
                    SpannableString(
                            String.format(Locale.CHINESE,
                                    context?.getString(R.string.im_recommend_clause_to_me) ?: "",
                                    data.sendUserName, data.name)
                    )
                }
            }
            return summary
        }

        /**
         * Fields stay nullable because findViewById returns null for an id missing from the
         * layout, and bindView reaches them only through safe calls.
         */
        private class ViewHolder {
            // 头像
            var imageView: AsyncImageView? = null
            // 姓名
            var nameView: TextView? = null
            // 关系
            var relationView: TextView? = null
            // 整体
            var layout: ConstraintLayout? = null
        }

}
