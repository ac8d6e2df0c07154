/*
 * Sets up the Weex engine and manages instances and module hooks for the hosts. initWeex installs
 * the image, WebSocket and HTTP adapters, registers the given modules and the custom lx
 * components, and enables BindingX. Hosts then create an instance with initWeexUI, load a bundle
 * with render, and finish with destroyWeexInstance. Modules expose static register and unregister
 * methods that are reached by reflection and keyed by a container string.
 */
package com.dratevio.school.weex

import android.app.Application
import android.content.Context

import com.alibaba.android.bindingx.plugin.weex.BindingX
import com.dratevio.school.weex.WeexConstants.TAG
import com.dratevio.school.weex.adapter.CustomWXHttpAdapter
import com.dratevio.school.weex.adapter.DefaultWebSocketAdapterFactory
import com.dratevio.school.weex.adapter.WeexImageAdapter
import com.dratevio.school.weex.base.BaseWeexEvent
import com.dratevio.school.weex.component.DateTimePicker
import com.dratevio.school.weex.component.ImagePlayerComponent
import com.dratevio.school.weex.component.MultiLevelDateTimePicker
import com.dratevio.school.weex.component.OptionsPicker
import com.dratevio.school.weex.component.QrCodeComponent
import com.dratevio.school.weex.component.RichEditorComponent
import com.dratevio.school.weex.component.VideoViewComponent
import com.dratevio.school.weex.component.WebViewer
import com.taobao.weex.IWXRenderListener
import com.taobao.weex.InitConfig
import com.taobao.weex.WXSDKEngine
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.common.WXException
import com.taobao.weex.common.WXModule
import com.taobao.weex.common.WXRenderStrategy

import java.util.HashMap

import kotlin.Pair

import timber.log.Timber

object WeexUtils {

    fun initWeex(
        application: Application, vararg moduleClasses: Pair<String, Class<out WXModule>>
    ) {
        WXSDKEngine.initialize(
            application,
            InitConfig.Builder()
                .setImgAdapter(WeexImageAdapter())
                .setWebSocketAdapterFactory(DefaultWebSocketAdapterFactory())
                .setHttpAdapter(CustomWXHttpAdapter()).build()
        )
        // One try covers the whole loop, so a WXException stops the remaining module registrations
        // but still lets the component registrations below run.
        try {
            for (moduleClass in moduleClasses) {
                WXSDKEngine.registerModule(
                    moduleClass.first,
                    moduleClass.second
                )
            }
        } catch (e: WXException) {
            Timber.tag(TAG).e(e)
        }
        // Each first argument is the tag a template uses for that native component.
        WXSDKEngine.registerComponent("lxdatepicker", DateTimePicker::class.java)
        WXSDKEngine.registerComponent("lx-date-selector", MultiLevelDateTimePicker::class.java)
        WXSDKEngine.registerComponent("lx-item-selector", OptionsPicker::class.java)
        WXSDKEngine.registerComponent("lx-webview", WebViewer::class.java)
        WXSDKEngine.registerComponent("lx-video", VideoViewComponent::class.java)
        WXSDKEngine.registerComponent("lx-image-player", ImagePlayerComponent::class.java)
        WXSDKEngine.registerComponent("lx-qr-code", QrCodeComponent::class.java)
        WXSDKEngine.registerComponent("lx-rich-editor", RichEditorComponent::class.java)
        BindingX.register()
    }

    /**
     * Only creates the instance and attaches the listener; nothing is loaded until render is
     * called with it.
     */
    fun initWeexUI(context: Context, url: String, wxRenderListener: IWXRenderListener): WXSDKInstance {
        val wxSdkInstance = WXSDKInstance(context)
        wxSdkInstance.registerRenderListener(wxRenderListener)
        val options = HashMap<String, Any>()
        options[WXSDKInstance.BUNDLE_URL] = url
        return wxSdkInstance
    }

    /**
     * Loads the bundle at url asynchronously with APPEND_ASYNC and no init data; the url is also
     * passed as the BUNDLE_URL option.
     */
    fun render(wxSdkInstance: WXSDKInstance, url: String, pageName: String) {
        val options = HashMap<String, Any>()
        options[WXSDKInstance.BUNDLE_URL] = url
        wxSdkInstance.renderByUrl(
            pageName,
            url,
            options,
            null,
            WXRenderStrategy.APPEND_ASYNC
        )
    }

    fun destroyWeexEvent(moduleClass: Class<out WXModule>, container: String) {
        unregisterWeexModule(moduleClass, container)
    }

    /**
     * The listener is detached first so no further render callbacks arrive; a null or already
     * destroyed instance is not destroyed again.
     */
    fun destroyWeexInstance(wxSdkInstance: WXSDKInstance?) {
        wxSdkInstance?.registerRenderListener(null)
        if (wxSdkInstance != null && !wxSdkInstance.isDestroy) {
            wxSdkInstance.destroy()
        }
    }

    /**
     * Calls the module's public static register(String, BaseWeexEvent) through reflection with a
     * null receiver. A missing method, a non-static one or an exception thrown inside it is logged
     * and swallowed, never rethrown.
     */
    fun registerWeexModule(moduleClass: Class<out WXModule>, container: String, weexBaseEvent: BaseWeexEvent) {
        Timber.tag(TAG).e(moduleClass.name)
        try {
            val moduleRegister = moduleClass.getMethod(
                "register", *arrayOf<Class<*>>(
                    String::class.java, BaseWeexEvent::class.java
                )
            )
            moduleRegister.invoke(null, container, weexBaseEvent)
        } catch (e: Exception) {
            Timber.tag(TAG).e(e)
        }
    }

    /**
     * Same contract as registerWeexModule for a static unregister(String); failures are only
     * logged.
     */
    fun unregisterWeexModule(moduleClass: Class<out WXModule>, container: String) {
        try {
            val moduleRegister = moduleClass.getMethod("unregister", String::class.java)
            moduleRegister.invoke(null, container)
        } catch (e: java.lang.Exception) {
            Timber.tag(TAG).e(e)
        }
    }
}
