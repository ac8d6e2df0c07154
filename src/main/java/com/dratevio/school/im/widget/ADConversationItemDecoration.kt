/*
 * Spaces rows of a vertical LinearLayoutManager list and paints one background color under them.
 * Rows of view type 456 get an 8dp gap above and below, except above adapter position 0 and below
 * the last position. Every row gets left and right insets equal to the RecyclerView's own margins.
 * Both the gap size and the color are resolved lazily from the application-wide context on first
 * use.
 */
package com.dratevio.school.im.widget

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.dp2px
import com.dratevio.school.im.R

/**
 * <pre>
 *      desc: 消息列表的样式
 *  </pre>
 */
class ADConversationItemDecoration : RecyclerView.ItemDecoration() {

    /**
     * Converted to pixels once. Two adjacent type-456 rows end up twice this far apart: the bottom
     * of one plus the top of the next.
     */
    private val itemHeight by lazy {
        dp2px(ContextHolder.getContext(), 8f).toInt()
    }

    private val color by lazy {
        ContextCompat.getColor(ContextHolder.getContext(), R.color.c_F5F8FA)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Horizontal or non-linear layouts leave outRect untouched.
        val manager = (parent.layoutManager as? LinearLayoutManager) ?: return
        if (manager.orientation != LinearLayoutManager.VERTICAL) return

        val mCount = parent.adapter?.itemCount ?: 0
        if (mCount == 0) return

        // These margins belong to the RecyclerView itself, not to the row.
        val layoutParams = parent.layoutParams
        val marginLayoutParams = if (layoutParams is ViewGroup.MarginLayoutParams) layoutParams else null

        val viewHolder = parent.getChildViewHolder(view)
        // Only items of view type 456 get vertical spacing
        if (viewHolder.itemViewType != 456) {
            outRect.top = 0
            outRect.bottom = 0
            outRect.left = marginLayoutParams?.leftMargin ?: 0
            outRect.right = marginLayoutParams?.rightMargin ?: 0
        } else {
            val position = parent.getChildAdapterPosition(view)
            // With 5 items, position 0 gets top 0 and bottom 8dp, positions 1 to 3 get 8dp on both
            // sides, and position 4 gets top 8dp and bottom 0.
            if (position == 0) {
                outRect.top = 0
            } else {
                outRect.top = itemHeight
            }

            if (position == mCount - 1) {
                outRect.bottom = 0
            } else {
                outRect.bottom = itemHeight
            }

            outRect.left = marginLayoutParams?.leftMargin ?: 0
            outRect.right = marginLayoutParams?.rightMargin ?: 0
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val manager = (parent.layoutManager as? LinearLayoutManager) ?: return
        if (manager.orientation != LinearLayoutManager.VERTICAL) return

        if (manager.childCount == 0) return

        // This runs before the children are drawn and fills the whole canvas, so the gaps and any
        // row without its own background show this color.
        c.drawColor(color)
    }

}
