/*
 * Customizes the RongIM extension module: it picks which input plugins a conversation offers and
 * registers the app's message types with the item providers that display them. getPluginModules is
 * asked per conversation type, while onInit first runs the parent's initialization and then adds
 * the custom registrations. Ad messages get a click listener that opens the ad link in an in-app
 * web view and records a statistic.
 */
package com.dratevio.school.im.customModule

import android.view.View
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.im.ad.AdMessage
import com.dratevio.school.im.ad.AdMessageItemProvider
import com.dratevio.school.im.ad.IAdMessageClickListener
import com.dratevio.school.im.plugin.BusinessCardMessage
import com.dratevio.school.im.plugin.BusinessCardPlugin
import com.dratevio.school.im.plugin.CapturePlugin
import com.dratevio.school.im.plugin.MediaPlugin
import com.dratevio.school.im.provider.BusinessCardMessageItemProvider
import com.dratevio.school.im.provider.CustomImageMessageItemProvider
import com.dratevio.school.im.provider.CustomSightMessageItemProvider
import com.dratevio.school.im.provider.CustomVoiceMessageItemProvider
import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.R
import io.rong.imkit.RongIM
import io.rong.imkit.plugin.IPluginModule
import io.rong.imkit.widget.provider.IContainerItemProvider
import io.rong.imlib.model.Conversation
import io.rong.message.SightMessage
import io.rong.sight.SightPlugin

class CustomExtensionModule : DefaultExtensionModule() {

    /**
     * Private and group conversations get media, capture, optional video and business card
     * plugins, in that order; every other conversation type receives an empty list.
     */
    override fun getPluginModules(conversationType: Conversation.ConversationType): List<IPluginModule> {
        val pluginModules = arrayListOf<IPluginModule>()
        if (conversationType == Conversation.ConversationType.PRIVATE || conversationType == Conversation.ConversationType.GROUP) {
            pluginModules.add(MediaPlugin())
            pluginModules.add(CapturePlugin())
            // Video is included only when the kit's rc_media_selector_contain_video boolean
            // resource is true, so overriding that resource switches it on or off.
            if (ContextHolder.context.resources.getBoolean(R.bool.rc_media_selector_contain_video)) {
                pluginModules.add(SightPlugin())
            }
            pluginModules.add(BusinessCardPlugin())
        }
        return pluginModules
    }

    override fun onInit(appKey: String?) {
        super.onInit(appKey)

        // 自定义的消息类型
        RongIM.registerMessageType(BusinessCardMessage::class.java)
        // 自定义的消息模版
        RongIM.registerMessageTemplate(BusinessCardMessageItemProvider())

        // Image and voice providers are registered without a registerMessageType call here, unlike
        // the business card, sight and ad entries.
        RongIM.registerMessageTemplate(CustomImageMessageItemProvider())
        RongIM.registerMessageTemplate(CustomVoiceMessageItemProvider())


        // 自定义sight的消息类型
        RongIM.registerMessageType(SightMessage::class.java)
        // 自定义sight的消息模版
        RongIM.registerMessageTemplate(CustomSightMessageItemProvider())

        RongIM.registerMessageType(AdMessage::class.java)
        RongIM.registerMessageTemplate(AdMessageItemProvider(object : IAdMessageClickListener{
            override fun onAdClick(view: View?, adMessage: AdMessage?) {
                // A null message, or an ad whose link is null or empty, opens nothing and records
                // no statistic.
                adMessage ?: return
                // 跳转到广告详情
                if (!adMessage.link.isNullOrEmpty()) {
                    WebViewActivity.showActivity(
                            ContextHolder.context,
                            WebViewParameter.WebParameterBuilder()
                                    .setUrl(adMessage.link)
                                    .setShowWebPageTitle(true)
                                    .setAllowAutoStartPlayMedia(true)
                                    .setShowProgress(true)
                                    .setReloadable(true)
                                    .setReloadType(ERefreshWebType.ClickRefresh)
                                    .setCanHistoryGoBackOrForward(true)
                                    .build()
                    )
                    // The statistic is sent only after the page is launched and only when the ad
                    // id is non-null.
                    adMessage.id?.let {
                        AdHelper.adStatistics(it, 2);
                    }
                }
            }
        }))

    }
}
