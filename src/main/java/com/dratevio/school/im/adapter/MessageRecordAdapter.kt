/*
 * Binds a list of MessageRecord search results to rows built from the im_search_child_item layout.
 * The constructor and setAmountDetailList supply the records and the search text. getView reuses
 * recycled rows through a ViewHolder kept in the view tag, then fills each row with a name, a
 * remark line and a rounded avatar.
 */
package com.dratevio.school.im.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.dratevio.school.export.ImageLoader
import com.dratevio.school.im.R
import com.dratevio.school.im.event.MessageRecord
import com.dratevio.school.im.utils.StringUtils
import io.rong.imkit.widget.AsyncImageView

class MessageRecordAdapter(
    private var orderDAOS: List<MessageRecord>,
    private var text: String
) :
    BaseAdapter() {

    /**
     * Holds the four child views, looked up once per inflated row so that recycled rows skip
     * findViewById; each one stays null if the layout has no view with that id.
     */
    class ViewHolder {
        var tvName: TextView? = null
        var tvFlag: TextView? = null
        var tvRemark: TextView? = null
        var rcAvatar: AsyncImageView? = null
    }

    /**
     * Only swaps both fields and does not call notifyDataSetChanged, so the list shows the new
     * records only after the caller notifies it.
     */
    fun setAmountDetailList(orderDAOS: List<MessageRecord>, text: String) {
        this.orderDAOS = orderDAOS
        this.text = text
    }

    override fun getCount(): Int {
        return orderDAOS.size
    }

    override fun getItem(position: Int): MessageRecord {
        return orderDAOS[position]
    }

    /**
     * Ids are just positions, so an id does not follow its record when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        var convertView = convertView
        var holder: ViewHolder?
        if (convertView == null) {
            holder = ViewHolder()
            convertView = LayoutInflater.from(parent.context)
                .inflate(R.layout.im_search_child_item, null)
            holder.tvName = convertView.findViewById(R.id.tv_name)
            holder.tvRemark = convertView.findViewById(R.id.tv_remark)
            holder.tvFlag = convertView.findViewById(R.id.tv_flag)
            holder.rcAvatar = convertView.findViewById(R.id.rc_avatar)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        // Visibility is reset on every bind because a recycled row may still carry state from
        // another position.
        holder.tvFlag?.setVisibility(View.GONE)
        holder.tvRemark?.setVisibility(View.VISIBLE)
        holder.tvName?.setText(orderDAOS[position].name)
        // With more than one match the remark shows a count, e.g. matchCount 3 gives "3  条相关聊天记录";
        // with one or zero matches it shows the content with the search text highlighted.
        if (orderDAOS[position].matchCount > 1) {
            holder.tvRemark?.setText(
                orderDAOS[position].matchCount
                    .toString() + "  条相关聊天记录"
            )
        } else {
            holder.tvRemark?.setText(
                StringUtils.highlight(
                    orderDAOS[position].content, text,
                    parent.context
                )
            )
        }
        // Any exception thrown while reading the URL or starting the load is caught and discarded,
        // so a failed avatar never stops the row from being returned.
        kotlin.runCatching {
            if (null != holder.rcAvatar) {
                val url: String = orderDAOS[position].encodedSchemeSpecificPart
                holder.rcAvatar?.apply {
                    // Crops the image to fill the view, then rounds its corners with an 18-pixel
                    // radius.
                    ImageLoader.get().loadUrl(this, url, RequestOptions().transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(18)
                        )
                    ))
                }
            }

        }
        return convertView
    }
}
