/*
 * Extends RongIM's default extension module with business-card and ad messages. Construction
 * stores the select-list provider in the shared BusinessCardContext, where BusinessCardPlugin
 * looks it up on click. The plugin list gains the card plugin for private and group chats only.
 * onInit registers both message types with their item providers; card taps go to the listener
 * passed in, while ad taps open the ad link in a web view and report it.
 */
package com.dratevio.school.im.card

import android.view.View

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.ad.AdHelper
import com.dratevio.school.common.web.ERefreshWebType
import com.dratevio.school.common.web.WebViewActivity
import com.dratevio.school.common.web.WebViewParameter
import com.dratevio.school.im.ad.AdMessage
import com.dratevio.school.im.ad.AdMessageItemProvider
import com.dratevio.school.im.ad.IAdMessageClickListener

import io.rong.imkit.DefaultExtensionModule
import io.rong.imkit.RongIM
import io.rong.imkit.plugin.IPluginModule
import io.rong.imlib.model.Conversation

class CustomExtensionModule(
        businessCardMessageClickListener: IBusinessCardMessageClickListener,
        businessCardSelectListProvider: IBusinessCardSelectListProvider
) : DefaultExtensionModule() {

    private val clickListener = businessCardMessageClickListener

    init {
        // Shared state: each new instance replaces the provider every card plugin will use.
        BusinessCardContext.selectListProvider = businessCardSelectListProvider
    }

    override fun getPluginModules(conversationType: Conversation.ConversationType?): MutableList<IPluginModule> {
        val pluginModules = super.getPluginModules(conversationType)
        // Any other conversation type gets only the default plugins.
        if (conversationType == Conversation.ConversationType.PRIVATE || conversationType == Conversation.ConversationType.GROUP) {
            pluginModules.add(BusinessCardPlugin())
        }
        return pluginModules
    }

    override fun onInit(appKey: String?) {
        super.onInit(appKey)
        RongIM.registerMessageType(BusinessCardMessage::class.java)
        RongIM.registerMessageTemplate(BusinessCardMessageItemProvider(clickListener))
        RongIM.registerMessageType(AdMessage::class.java)
        RongIM.registerMessageTemplate(AdMessageItemProvider(object : IAdMessageClickListener {
            override fun onAdClick(view: View?, content: AdMessage?) {
                // A null ad content is ignored.
                content ?: return
                // An ad without a link does nothing, and no report is sent.
                if (!content.link.isNullOrEmpty()) {
                    WebViewActivity.start(ContextHolder.getContext(),
                            WebViewParameter.WebParameterBuilder()
                                    .setUrl(content.link)
                                    .setShowTitle(true)
                                    .setAllowJs(true)
                                    .setZoom(true)
                                    .setAdaptive(true)
                                    .setRefreshType(ERefreshWebType.ClickRefresh)
                                    .setCache(true)
                                    .build())
                    // The report with code 2 is sent only after the page is opened and only when
                    // the ad has an id.
                    content.id?.let {
                        AdHelper.report(it, 2)
                    }
                }
            }
        }))
    }

}
