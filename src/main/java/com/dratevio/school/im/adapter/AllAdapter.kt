/*
 * Expandable list of search results. father holds the group titles, child holds each group's
 * results at the same index, and skyward is the search text highlighted in names or descriptions.
 * Each group shows at most four results and turns the fifth row into a footer that counts the
 * rest. Group headers are hidden for empty groups, and the group index decides which fields a
 * result row shows. Every row and header is inflated anew, so convertView is never reused.
 */
package com.dratevio.school.im.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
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

class AllAdapter(
    private val skyward: String,
    private val father: List<String>,
    private val child: ArrayList<ArrayList<SearchListEvent>>
) : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int) = father[groupPosition]

    override fun getGroupCount() = father.size

    override fun getChild(groupPosition: Int, childPosition: Int) =
        child[groupPosition][childPosition]


    // At most four results per group, plus a footer row when there are more
    override fun getChildrenCount(groupPosition: Int) =
        if (child[groupPosition].size > 4) 5 else child[groupPosition].size

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun getChildId(groupPosition: Int, childPosition: Int) = childPosition.toLong()

    override fun hasStableIds() = true

    override fun getChildView(
        groupPosition: Int, childPosition: Int,
        isLastChild: Boolean, convertView: View?, parent: ViewGroup
    ) = when (childPosition) {
        // The footer template gets the group title and the count beyond the first four. A group of
        // 7 reports 3, and a group of exactly 5 reports 1, with its fifth result not shown.
        4 -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.im_search_item_foot, null)
            val textView = view.findViewById<TextView>(R.id.tv_search_foot)
            textView.text =
                String.format(
                    parent.context.resources.getString(R.string.im_search_foot),
                    father[groupPosition],
                    child[groupPosition].size - 4
                )
            view
        }
        else -> {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.im_search_child_item, null)
            val tvName = view.findViewById<TextView>(R.id.tv_name)
            val tvRemark = view.findViewById<TextView>(R.id.tv_remark)
            val tvFlag = view.findViewById<TextView>(R.id.tv_flag)
            val avatarImageView = view.findViewById<AsyncImageView>(R.id.rc_avatar)
            // Group 1 highlights the nickname only. Group 2 shows the plain nickname with either a
            // match count or the highlighted description. Any other group highlights the nickname
            // and shows the description.
            when (groupPosition) {
                1 -> {
                    tvFlag.visibility = View.GONE
                    tvRemark.visibility = View.GONE
                    tvName.text = StringUtils.highlight(
                        child[groupPosition][childPosition].nickname,
                        skyward,
                        parent.context
                    )
                    tvRemark.text = child[groupPosition][childPosition].desc
                }
                2 -> {
                    tvFlag.visibility = View.GONE
                    tvRemark.visibility = View.VISIBLE
                    // With 3 matches the remark reads the number 3 followed by a fixed suffix.
                    // With one match it shows that message's description with the search text
                    // highlighted.
                    if (child[groupPosition][childPosition].matchCount > 1) {
                        tvRemark.text = "${child[groupPosition][childPosition].matchCount} +条相关聊天记录"
                    } else {
                        tvRemark.text = StringUtils.highlight(
                            child[groupPosition][childPosition].desc,
                            skyward,
                            parent.context
                        )
                    }
                    tvName.text = child[groupPosition][childPosition].nickname
                }
                else -> {
                    tvFlag.visibility = View.VISIBLE
                    tvRemark.visibility = View.VISIBLE
                    tvName.text = StringUtils.highlight(
                        child[groupPosition][childPosition].nickname,
                        skyward,
                        parent.context
                    )
                    tvRemark.text = child[groupPosition][childPosition].desc
                    tvFlag.text = child[groupPosition][childPosition].title
                    tvFlag.visibility = View.GONE
                }
            }
            // Any exception from the image load is swallowed, so the row is still returned. The
            // avatar is center-cropped first and then given corners with a radius of 18 pixels.
            runCatching {
                ImageLoader.get().loadUrl(avatarImageView, child[groupPosition][childPosition].avatar,
                    RequestOptions().transform(
                        MultiTransformation(CenterCrop(), RoundedCorners(18)))
                )
            }
            view
        }
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.im_search_father_item, null)
        val textView = view.findViewById<TextView>(R.id.tv_name)
        val vHight = view.findViewById<View>(R.id.v_hight)
        val vLine = view.findViewById<View>(R.id.v_line)
        // An empty group still gets a header row, but its title and both divider views are hidden,
        // so nothing of the group is shown.
        when {
            child[groupPosition].isEmpty() -> {
                textView.visibility = View.GONE
                vHight.visibility = View.GONE
                vLine.visibility = View.GONE
            }
            else -> {
                textView.visibility = View.VISIBLE
                vHight.visibility = View.VISIBLE
                vLine.visibility = View.VISIBLE
                textView.text = father[groupPosition]
            }
        }

        return view
    }
}
