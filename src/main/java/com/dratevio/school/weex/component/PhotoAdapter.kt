/*
 * Pager adapter that copies the given Options into its own list and builds one ImageView per page
 * on demand, loading that page's url with Glide; a page is removed by identity when the pager
 * drops it.
 */
package com.dratevio.school.weex.component

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bumptech.glide.Glide

/**
 * One full-screen image per Option.url; a tap on any page calls onCancel.
 */
class PhotoAdapter(private val onCancel: () -> Unit) : PagerAdapter() {
    private val urls = ArrayList<Option>()

    /**
     * Returns the internal list itself, so it reflects later setImageUrls calls.
     */
    val imageUrls: List<Option>
        get() = urls

    fun setImageUrls(imageUrls: List<Option>) {
        urls.clear()
        urls.addAll(imageUrls)
        notifyDataSetChanged()
    }

    override fun getCount(): Int = urls.size

    /**
     * POSITION_NONE makes the pager drop and rebuild every page after notifyDataSetChanged, so a
     * new list replaces pages already shown.
     */
    override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener { onCancel() }
        Glide.with(container.context).load(urls[position].url).into(imageView)
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
