/*
 * Adapts search results into rows of name, remark, flag and avatar. The adapter holds the result
 * list, a display mode and the query text that is highlighted through StringUtils.highlight.
 * setAmountDetailList swaps all three at once. getView chooses which fields are shown and
 * highlighted from the mode, then loads the avatar through ImageLoader with a centre crop and
 * rounded corners.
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
import com.dratevio.school.im.event.SearchListEvent
import com.dratevio.school.im.utils.StringUtils

import io.rong.imkit.widget.AsyncImageView

class LinkmanAndGroupAdapter(
    private var orderDAOS: ArrayList<SearchListEvent>,
    private var type: Int,
    private var text: String,
) : BaseAdapter() {

    /**
     * Replaces the list by reference and does not notify, so the caller must call
     * notifyDataSetChanged for rows to refresh.
     */
    fun setAmountDetailList(orderDAOS: ArrayList<SearchListEvent>, type: Int, text: String) {
        this.orderDAOS = orderDAOS
        this.type = type
        this.text = text
    }

    override fun getCount(): Int {
        return orderDAOS.size
    }

    override fun getItem(position: Int): SearchListEvent {
        return orderDAOS[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view = if (convertView == null) {
            viewHolder = ViewHolder()
            val v = LayoutInflater.from(parent.context).inflate(R.layout.im_search_child_item, null)
            viewHolder.tvName = v.findViewById(R.id.tv_name)
            viewHolder.tvRemark = v.findViewById(R.id.tv_remark)
            viewHolder.tvFlag = v.findViewById(R.id.tv_flag)
            viewHolder.rcAvatar = v.findViewById(R.id.rc_avatar)
            v.tag = viewHolder
            v
        } else {
            // A recycled row reuses the holder stored in its tag; only newly inflated rows look up
            // their views.
            viewHolder = convertView.tag as ViewHolder
            convertView
        }
        // Mode 1 highlights only the nickname; mode 2 shows the nickname plainly and highlights
        // the remark; any other mode highlights the nickname and shows the remark plainly.
        when (type) {
            1 -> {
                viewHolder.tvFlag?.visibility = View.GONE
                viewHolder.tvRemark?.visibility = View.GONE
                viewHolder.tvName?.text =
                    StringUtils.highlight(orderDAOS[position].nickname, text, parent.context)
            }

            2 -> {
                viewHolder.tvFlag?.visibility = View.GONE
                viewHolder.tvName?.text = orderDAOS[position].nickname
                viewHolder.tvRemark?.visibility = View.VISIBLE
                viewHolder.tvRemark?.text = StringUtils.highlight(orderDAOS[position].desc, text, parent.context)
            }

            else -> {
                // The title is written to tvFlag, but the view stays hidden.
                viewHolder.tvFlag?.text = orderDAOS[position].title
                viewHolder.tvFlag?.visibility = View.GONE
                viewHolder.tvName?.text = StringUtils.highlight(orderDAOS[position].nickname, text, parent.context)
                viewHolder.tvRemark?.text = orderDAOS[position].desc
                viewHolder.tvRemark?.visibility = View.VISIBLE
            }
        }
        // Any throwable from image loading is swallowed, so the row is still returned with its
        // text set.
        try {
            viewHolder.rcAvatar?.let {
                ImageLoader.get()
                    .loadUrl(
                        it,
                        orderDAOS[position].avatar,
                        RequestOptions().transform(MultiTransformation(CenterCrop(), RoundedCorners(18)))
                    )
            }
        } catch (ignored: Throwable) {
        }

        return view
    }

    /**
     * A nested class rather than an inner one, so each holder keeps no reference to the adapter.
     */
    class ViewHolder {
        var tvName: TextView? = null
        var tvFlag: TextView? = null
        var tvRemark: TextView? = null
        var rcAvatar: AsyncImageView? = null  //头像
    }
}
