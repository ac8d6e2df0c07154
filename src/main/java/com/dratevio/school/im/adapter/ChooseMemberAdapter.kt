/*
 * Lists group members for selection, with a letter header above the first row of each group of
 * names that share a first character. updateList copies the given members into the adapter's own
 * list and refreshes it. The SectionIndexer methods use the character code of the first character
 * of nameSpelling as the section number. getView uses them to decide whether a row starts a new
 * group, so rows whose spellings share a first character need to be adjacent for the headers to
 * line up.
 */
package com.dratevio.school.im.adapter

import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.SectionIndexer
import android.widget.TextView

import com.dratevio.school.im.R
import com.dratevio.school.im.model.GroupMemberInfoBean

import io.rong.imkit.widget.AsyncImageView

class ChooseMemberAdapter : BaseAdapter(), SectionIndexer {

    /**
     * Owned list: updateList copies elements in, so later changes to the caller's list do not show
     * until the next update.
     */
    private val memberList: MutableList<GroupMemberInfoBean> = ArrayList()

    fun updateList(data: List<GroupMemberInfoBean>) {
        memberList.clear()
        // An empty input leaves the list empty, but the view is still notified.
        if (data.isNotEmpty()) memberList.addAll(data)
        notifyDataSetChanged()
    }

    override fun getSections(): Array<Any?> = arrayOf(0)

    /**
     * Linear scan returning the first index whose spelling starts with that character code, or -1
     * if there is none; for example section 98 ('b') over spellings [a…, b…, b…] gives 1.
     */
    override fun getPositionForSection(section: Int): Int {
        for (i in 0 until count) {
            // Indexing [0] requires every nameSpelling to be non-empty.
            val c = memberList[i].nameSpelling.toCharArray()
            if (c[0].code == section) {
                return i
            }
        }
        return -1
    }

    /**
     * For example "zhang" gives section 'z', which is 122.
     */
    override fun getSectionForPosition(position: Int): Int {
        val c = memberList[position].nameSpelling.toCharArray()
        return c[0].code
    }

    override fun getCount(): Int = memberList.size

    override fun getItem(position: Int): GroupMemberInfoBean = memberList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        lateinit var viewHolder: ViewHolder
        val view = if (convertView == null) {
            val holder = ViewHolder()
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.rc_mention_list_item, null)
            holder.name = v.findViewById(R.id.rc_user_name)
            holder.portrait = v.findViewById(R.id.rc_user_portrait)
            holder.letter = v.findViewById(R.id.letter)
            v.tag = holder
            viewHolder = holder
            v
        } else {
            // A recycled row reuses the holder stored in its tag when it was inflated.
            viewHolder = convertView.tag as ViewHolder
            convertView
        }

        val bean = memberList[position]
        var showName: String?
        showName = if (!TextUtils.isEmpty(bean.markname)) bean.markname.toString() else bean.nickname
        showName = if (TextUtils.isEmpty(showName)) bean.real_name else showName
        viewHolder.name?.text = showName
        if (!TextUtils.isEmpty(bean.avatar)) {
            viewHolder.portrait?.setAvatar(Uri.parse(bean.avatar))
        } else if (bean.user_id == "-1"){
            viewHolder.portrait?.setImageResource(R.drawable.ic_default_choose_member)
        } else {
            viewHolder.portrait?.setImageResource(R.drawable.rc_ic_def_msg_portrait)
        }

        // 根据position获取分类的首字母的char ascii值
        val section = getSectionForPosition(position)

        // 如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
        if (position == getPositionForSection(section) && position != 0) {
            viewHolder.letter?.visibility = View.VISIBLE
            viewHolder.letter?.text = memberList[position].nameSpelling
        } else {
            viewHolder.letter?.visibility = View.GONE
        }
        return view
    }

    inner class ViewHolder {
        var letter: TextView? = null
        var name: TextView? = null
        var portrait: AsyncImageView? = null
    }
}
