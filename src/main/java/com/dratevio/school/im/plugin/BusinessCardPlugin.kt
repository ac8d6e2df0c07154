/*
 * Adds a business-card entry to the IM extension panel. Clicking it opens a Weex contact page
 * built with IntentBuilder and then collapses the panel, while the result callback only shows a
 * toast. The icon and title come from the ContextHolder context instead of the passed context.
 */
package com.dratevio.school.im.plugin

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.toastDefault
import com.dratevio.school.im.R
import com.dratevio.school.weex.WeexConstants
import com.dratevio.school.weex.base.IntentBuilder
import com.dratevio.school.weex.module.CommonWeexModule

import io.rong.imkit.RongExtension
import io.rong.imkit.plugin.IPluginModule

/**
 * IM 中的名片插件
 */
class BusinessCardPlugin : IPluginModule {
    companion object {
        //发送名片的code
        private const val REQUEST_CONTACT = 55
    }

    /**
     * The context argument is never read, so a null argument still gets an icon.
     */
    override fun obtainDrawable(context: Context?): Drawable? {
        //返回插件的图标
        return ContextCompat.getDrawable(ContextHolder.getContext(), R.drawable.im_rc_ext_plugin_business_card_selector)
    }

    override fun obtainTitle(context: Context?): String {
        //返回插件的名称
        return ContextHolder.getContext().getString(R.string.im_chat_plugin_label_business_card)
    }

    override fun onClick(currentFragment: Fragment?, rongExtension: RongExtension?) {
        // Without a fragment no page is opened, but the panel below is still collapsed.
        currentFragment?.let { fragment ->
            //点击插件的处理
            fragment.startActivity(
                IntentBuilder()
                    .uri(WeexConstants.SEND_CARD_URL)
                    .actionView("contact/sendContact")
                    .pageName("ContactPage")
                    .context(fragment.requireContext())
                    .moduleClass(CommonWeexModule::class.java)
                    .buildIntent()
            )
        }
        rongExtension?.collapseExtension()
    }

    /**
     * Every result is handled the same way: requestCode, resultCode and data are not read.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //插件的返回结果处理
        toastDefault(ContextHolder.getContext(), "点击了名片的处理")
    }
}
