/*
 * Supplies one MsgContentFragment per name to a pager. Fragments it creates are kept in a map
 * keyed by position, so repeated getItem calls return the same instance until setList replaces the
 * names and empties the map.
 */
package com.dratevio.school.im.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dratevio.school.im.fragment.MsgContentFragment

class MsgContentFragmentAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val names: MutableList<String> = ArrayList()
    private val fragments = HashMap<Int, Fragment>()

    fun setList(data: List<String>) {
        names.clear()
        // Cached fragments are dropped together with the names, so no position returns a fragment
        // built for an old name.
        fragments.clear()
        names.addAll(data)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment {
        var ret = fragments[position]
        if (ret == null) {
            ret = MsgContentFragment.newInstance(names[position])
            fragments[position] = ret
        }
        return ret
    }

    override fun getCount(): Int {
        return names.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Titles longer than 15 characters are cut, e.g. a 20-character name shows its first 15
        // characters followed by "...".
        if (names[position].length > 15) {
            return names[position].substring(0, 15) + "..."
        }
        return names[position]
    }
}
