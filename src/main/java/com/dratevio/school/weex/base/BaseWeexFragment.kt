/*
 * Hosts a Weex page inside a fragment. The page's uri, name and module class are set through the
 * onGet methods before the view exists. onViewCreated then creates a WXSDKInstance, registers the
 * module with an event object and starts rendering. Render callbacks put the rendered view into
 * the layout's container. Once rendering succeeds, they push a JSON payload carrying the login
 * token to the page through a global "call" event. Lifecycle calls are forwarded to the instance,
 * and the uri and page name are saved so that a recreated fragment renders the same page.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dratevio.school.base.BaseFragment
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.R
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.WeexUtils
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.module.CommonWeexModule
import com.dratevio.school.weex.ui.LoadingDialog
import com.dratevio.school.weex.utils.FileUtil
import com.taobao.weex.IWXRenderListener
import com.taobao.weex.WXSDKInstance
import com.taobao.weex.common.WXModule
import timber.log.Timber

abstract class BaseWeexFragment : BaseFragment(), IWXRenderListener {

    protected var wxSDKInstance: WXSDKInstance? = null

    private var wxBaseEvent: BaseWeexEvent? = null

    protected var uri: String = ""

    protected var pageName: String = ""

    private var moduleClazz: Class<out WXModule>? = null

    protected var actionView: String? = null

    var dialog: LoadingDialog? = null
    /**
     * Starts true, so reRenderPage can run before any render has finished; onRenderSuccess sets it
     * again.
     */
    var renderCompleted = true
        private set

    fun onGetPageUri(uri: String) {
        if (uri.startsWith("https://pkg-one.example")) {
            val root = ContextHolder.getContext().filesDir
            this.uri =
                uri.replace("https://pkg-one.example", "file://$root")
        } else if (uri.startsWith("https://pkg-two.example")) {
            val root = ContextHolder.getContext().filesDir
            this.uri = uri.replace("https://pkg-two.example", "file://$root")
        } else if (uri.startsWith("https://pkg-three.example")) {
            val root = ContextHolder.getContext().filesDir
            this.uri = uri.replace("https://pkg-three.example", "file://$root")
        }

        if (!FileUtil.fileIsExists(this.uri.replace("file://", ""))) {
            this.uri = uri
        }

        Timber.e("weex uri = $uri")
    }

    fun onGetPageName(pageName: String) {
        this.pageName = pageName
    }

    fun onGetModuleClass(clazz: Class<out WXModule>) {
        this.moduleClazz = clazz
    }

    fun onGetActionView(actionView: String?) {
        this.actionView = actionView
    }

    /**
     * Returns null while no instance exists, so it must run after wxSDKInstance is assigned;
     * subclasses may return their own event type.
     */
    open fun onCreateWeexEvent(activity: Activity = requireActivity()): BaseWeexEvent? {
        return wxSDKInstance?.let { BaseWeexEvent(activity, it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The loading dialog is shown only on a first start, not on restore; it is cancelled once
        // the rendered view is attached or the fragment is destroyed.
        if (savedInstanceState == null) {
            dialog = LoadingDialog.Builder(
                this.context
            ).setCancelable(true).setShowMessage(false).create()
            dialog!!.show()
        }
        return inflater.inflate(getLayoutResId(), container, false)
    }

    /**
     * onViewCreate时，Fragment存在两种可能
     * 1. Fragment第一次启动
     * 2. Fragment历史实例恢复（例如：屏幕翻转/长时间后台被系统回收）
     *
     * @param view Fragment View
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation, the fields set by the onGet methods are empty, so they are refilled
        // from the keys written in onSaveInstanceState; the module class is not saved and falls
        // back to CommonWeexModule.
        savedInstanceState?.run {
            if (uri.isEmpty()) {
                uri = this.getString("uri") ?: ""
            }
            if (pageName.isEmpty()) {
                pageName = this.getString("pagename") ?: ""
            }
            if (moduleClazz == null) {
                moduleClazz = CommonWeexModule::class.java
            }
        }
        initWeexUI(view.context)
    }

    private fun initWeexUI(context: Context) {
        // Order matters: onCreateWeexEvent returns null until wxSDKInstance is set, which would
        // make wxBaseEvent!! throw, and moduleClazz must already come from onGetModuleClass or the
        // restore path.
        this.wxSDKInstance?.onActivityDestroy()
        this.wxSDKInstance = WeexUtils.initWeexUI(context, uri, this)
        this.wxBaseEvent = onCreateWeexEvent()

        WeexUtils.registerWeexModule(
            moduleClazz!!,
            pageName,
            wxBaseEvent!!
        )

        WeexUtils.render(wxSDKInstance!!, uri, pageName)
    }

    /**
     * These keys must match the ones read in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("uri", uri)
        outState.putString("pagename", pageName)
        super.onSaveInstanceState(outState)
    }


    override fun onResume() {
        super.onResume()
        wxSDKInstance?.onActivityResume()
    }

    override fun onPause() {
        super.onPause()
        wxSDKInstance?.onActivityPause()
    }

    override fun onStop() {
        super.onStop()
        wxSDKInstance?.onActivityStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        wxSDKInstance?.onActivityDestroy()

        dialog?.cancel()
    }

    /**
     * Weex callback with the rendered root view. It replaces whatever the container holds. It does
     * nothing if the fragment has no view or the layout lacks R.id.container, and in that case the
     * dialog stays up.
     */
    override fun onViewCreated(instance: WXSDKInstance?, view: View?) {
        Timber.tag("Weex").e("instance=$instance view=$view")
        val root = getView() ?: return
        if (root.findViewById<FrameLayout>(R.id.container) != null) {
            root.findViewById<FrameLayout>(R.id.container).removeAllViews()
            root.findViewById<FrameLayout>(R.id.container).addView(view)
            dialog?.cancel()
        }
    }

    override fun onRefreshSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
        Timber.tag("Weex").d("onRefreshSuccess width=$width height=$height")
    }

    override fun onRenderSuccess(instance: WXSDKInstance?, width: Int, height: Int) {
        Timber.tag("Weex").d("onRenderSuccess width=$width height=$height")
        renderCompleted = true

        // The payload is {container: pageName, body: {token, schoolId, userId}}; subclasses fill
        // or overwrite body entries in onCreateRenderSuccessCallbackObject, which runs before the
        // bean is serialized.
        val javaCall = JavaCallJsBean()
        javaCall.data.put("container", pageName)

        val callbackObject: MutableMap<String, Any> = LinkedHashMap()
        val token = GlobalTokenHolder.getToken()
        callbackObject["token"] = token
        callbackObject["schoolId"] = ""
        callbackObject["userId"] = ""
        javaCall.data.put("body", callbackObject)
        onCreateRenderSuccessCallbackObject(callbackObject)

        val json = JSONUtils.toJSON(javaCall)
        // The page receives the JSON string under the "json" key of a global "call" event.
        val params: MutableMap<String, Any> = HashMap()
        params["json"] = json

        Timber.tag("Weex").d("weex JsRenderSuccess=$json")

        this.wxSDKInstance?.fireGlobalEventCallback(
            "call",
            params
        )
    }

    override fun onException(instance: WXSDKInstance?, errCode: String?, msg: String?) {
        Timber.tag("Weex").d("errCode: $errCode/msg====$msg")
    }

    /**
     * 保留
     */
    @Deprecated("保留")
    fun reRenderPage(activity: Activity) {
        // Repeats initWeexUI's create, register and render sequence, using the given activity for
        // the event and its application context for the instance.
        if (renderCompleted) {
            this.wxSDKInstance =
                WeexUtils.initWeexUI(activity.applicationContext, uri, this)
            this.wxBaseEvent = onCreateWeexEvent(activity)

            Timber.tag("Weex")
                .e("uri = %s, moduleClazz = %s, pageName = %s, wxBaseEvent = %s", uri, moduleClazz, pageName, wxBaseEvent)

            WeexUtils.registerWeexModule(
                moduleClazz!!,
                pageName,
                wxBaseEvent!!
            )

            WeexUtils.render(wxSDKInstance!!, uri, pageName)
        }
    }

    /**
     * Called on each render success, with the body map already holding token, schoolId and userId.
     */
    abstract fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>)
}
