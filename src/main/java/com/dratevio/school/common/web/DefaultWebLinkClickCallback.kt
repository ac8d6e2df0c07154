package com.dratevio.school.common.web

import android.net.Uri
import android.text.TextUtils
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.image.ImagePagerActivity
import com.dratevio.school.utils.DensityUtils
import com.dratevio.school.utils.IntentUtils
import java.io.Serializable
import java.util.ArrayList

class DefaultWebLinkClickCallback:WebLinkClickCallback, Serializable {
    override fun onHandleLink(url: String): Boolean {
        if (url.startsWith("img://")) {
            val uri = Uri.parse(url)
            val img = uri.getQueryParameter("url")
            // A missing or empty url parameter still returns true, so the link counts as handled
            // but nothing opens.
            if (TextUtils.isEmpty(img)) {
                return true
            }
            val imageUrls = ArrayList<String>(1)
            imageUrls.add(img!!)
            val size = DensityUtils.dp2px(ContextHolder.context, 40f)
            val imageSize = ImagePagerActivity.ImageSize(size, size)
            ImagePagerActivity.startImagePagerActivity(
                ImagePagerActivity.Builder()
                    .setImageUrls(imageUrls).setPosition(0).setShowSaveButton(true)
                    .setImageSize(imageSize),
                ContextHolder.context
            )
            return true
        }  else if (url.startsWith("tel://")) {
            IntentUtils.startDial(ContextHolder.context, url.replace("tel://", ""))
            return true
        } else if (url.startsWith("tel:")) {
            IntentUtils.startDial(ContextHolder.context, url.replace("tel:", ""))
            return true
        }
        return false
    }
}
