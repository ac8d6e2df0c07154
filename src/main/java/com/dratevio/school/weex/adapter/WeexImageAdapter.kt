package com.dratevio.school.weex.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.taobao.weex.adapter.IWXImgLoaderAdapter
import com.taobao.weex.common.WXImageQuality
import com.taobao.weex.common.WXImageStrategy

/**
 * Loads the images of a Weex page with Glide; an empty url clears the view.
 */
class WeexImageAdapter : IWXImgLoaderAdapter {
    override fun setImage(url: String?, view: ImageView?, quality: WXImageQuality?, strategy: WXImageStrategy?) {
        if (view == null) return
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(null)
            return
        }
        Glide.with(view.context).load(if (url.startsWith("//")) "https:$url" else url).into(view)
    }
}
