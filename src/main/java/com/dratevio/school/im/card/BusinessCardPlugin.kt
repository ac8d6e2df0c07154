/*
 * Adds a business-card entry to the RongIM extension panel. The icon and title come from the
 * app-wide ContextHolder context, not the context passed in. A click hands off to the select-list
 * provider stored in BusinessCardContext and then collapses the panel; with no provider set it
 * only shows a toast.
 */
package com.dratevio.school.im.card

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.showToast
import com.dratevio.school.im.R

import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.IPluginModule

/**
 * 个人名片
 */
class BusinessCardPlugin : IPluginModule {

    companion object {
        /**
         * Request code handed to the provider's startSelect.
         */
        private const val requestCode = 55
    }

    override fun obtainDrawable(context: Context?): Drawable? {
        val mCtx = ContextHolder.context
        return ContextCompat.getDrawable(mCtx, R.drawable.im_rc_ext_plugin_business_card_selector)
    }

    override fun obtainTitle(context: Context?): String {
        val mCtx = ContextHolder.context
        return mCtx.getString(R.string.im_chat_plugin_label_business_card)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val mCtx = ContextHolder.context
        showToast(mCtx, "点击了名片的处理")
    }

    override fun onClick(fragment: Fragment?, rongExtension: RongExtension?) {
        // With a provider present, both fragment and rongExtension must be non-null, as the !!
        // operators throw otherwise.
        BusinessCardContext.selectListProvider?.run {
            //跳转到业务服务层处理。
            startSelect(Companion.requestCode, fragment!!, rongExtension!!, this@BusinessCardPlugin)
            rongExtension.collapseExtension()
        } ?: let {
            if (fragment != null) {
                showToast(fragment, "尚未实现\"名片模块\"相关接口")
            }
        }
    }

}
