/*
 * Binds MessageRecord items to im_search_child_item rows, showing each record's name, its content
 * highlighted against the search text, and an avatar loaded through Glide. getView first inflates
 * a row or reuses a recycled one, storing that row's holder in the mViewHolder field, and then
 * fills the views through that field. Callers replace the records and the search text with
 * setAmountDetailList.
 */
package com.dratevio.school.im.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dratevio.school.im.R
import com.dratevio.school.im.event.MessageRecord
import com.dratevio.school.im.utils.StringUtils
import io.rong.imkit.widget.AsyncImageView
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

class MessageRecordDetailsAdapter(
    private var orderDAOS: List<MessageRecord>,
    private var text: String
) :
    BaseAdapter() {
    /**
     * Holds the holder of the row currently being bound. getView assigns it before any use, so its
     * value matters only within one getView call.
     */
    private var mViewHolder: ViewHolder? = null

    class ViewHolder {
        var tvName: TextView? = null
        var tvFlag: TextView? = null
        var tvRemark: TextView? = null
        var rcAvatar: AsyncImageView? = null
    }

    /**
     * Replaces both fields without notifying the list; the caller must call notifyDataSetChanged
     * for the change to show.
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

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        // New rows are inflated and tagged with a fresh holder, while recycled rows reuse the
        // holder found in their tag.
        if (convertView == null) {
            mViewHolder = ViewHolder()
            view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.im_search_child_item, null)
            mViewHolder?.tvName = view.findViewById(R.id.tv_name)
            mViewHolder?.tvRemark = view.findViewById(R.id.tv_remark)
            mViewHolder?.tvFlag = view.findViewById(R.id.tv_flag)
            mViewHolder?.rcAvatar = view.findViewById(R.id.rc_avatar)
            view.setTag(mViewHolder)
        } else {
            view = convertView
            mViewHolder = convertView.tag as ViewHolder
        }
        mViewHolder?.tvFlag?.visibility = View.GONE
        mViewHolder?.tvRemark?.visibility = View.VISIBLE
        mViewHolder?.tvName?.text = orderDAOS[position].name
        // There is no match-count branch here, so the remark always shows the highlighted content,
        // even when several records match.
        mViewHolder?.tvRemark?.text = StringUtils.highlight(orderDAOS[position].content, text, parent.context)
        // Loads only when the layout has the avatar view, rounding all four corners by 12 pixels
        // with no margin.
        mViewHolder?.rcAvatar?.let {
            Glide.with(view.context).load(orderDAOS[position].encodedSchemeSpecificPart)
                .apply(RequestOptions.bitmapTransform(RoundedCornersTransformation(12, 0, RoundedCornersTransformation.CornerType.ALL)))
                .into(it)
        }
        return view
    }
}
