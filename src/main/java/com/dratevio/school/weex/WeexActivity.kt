/*
 * Hosts one Weex page whose bundle uri, page name, action view, module class, params and flags
 * come from intent extras read in initIntentData, and the base class reads them back through the
 * onGet overrides. Every native-to-page message has the same shape: a JSON string stored under the
 * key "json" and fired as the global event "call" on the SDK instance. Scan results, socket
 * messages and back presses all use it. The activity stays registered on EventBus from onCreate to
 * onDestroy, so contact-select events close it and socket messages reach the page.
 */
package com.dratevio.school.weex

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import cn.jzvd.JzvdStd

import com.dratevio.school.common.R
import com.dratevio.school.common.scan.QRCodeScanHelper
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.base.BaseWeexActivity
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.event.AcceptSocketMsgEvent
import com.dratevio.school.weex.event.ContactSelectEvent
import com.dratevio.school.weex.module.CommonWeexModule
import com.taobao.weex.common.WXModule

import java.util.HashMap
import java.util.LinkedHashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class WeexActivity : BaseWeexActivity() {

    protected var pageUri = ""

    protected var pageName = ""

    protected var actionView: String? = ""

    /**
     * Stays null when the "params" extra is missing or is not a HashMap, because of the safe cast.
     */
    protected var params: Map<String, Any>? = null

    /**
     * Falls back to CommonWeexModule when the "module_class" extra is absent, so it is non-null
     * once initIntentData has run.
     */
    protected var moduleClazz: Class<out WXModule>? = null

    /**
     * A value of 1 makes every onResume render the page again.
     */
    protected var reload = 0

    protected var replace = 0

    protected var pageFullScreen = false

    protected var isLightStatusStyle = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Paired with the unregister in onDestroy so the bus no longer holds this activity after
        // it is destroyed.
        EventBus.getDefault().register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_weex
    }

    override fun initIntentData() {
        pageUri = intent.getStringExtra("uri").orEmpty()
        pageName = intent.getStringExtra("page_name").orEmpty()
        actionView = intent.getStringExtra("action_view").orEmpty()
        moduleClazz = intent.getSerializableExtra("module_class") as Class<out WXModule>? ?: CommonWeexModule::class.java
        params = intent.getSerializableExtra("params") as? HashMap<String, Any>
        reload = intent.getIntExtra("reload", 0)
        replace = intent.getIntExtra("replace", 0)
        pageFullScreen = intent.getBooleanExtra("fullScreen", false)
        isLightStatusStyle = intent.getBooleanExtra("isLightStatusStyle", false)
    }

    override fun onGetLightStatusStyle(): Boolean {
        return isLightStatusStyle
    }

    override fun onGetFullScreen(): Boolean {
        return pageFullScreen
    }

    override fun onGetPageName(): String {
        return pageName
    }

    override fun onGetPageUri(): String {
        return pageUri
    }

    override fun onGetModuleClass(): Class<out WXModule> {
        // Relies on initIntentData having run first; before that the field is null and this
        // throws.
        return moduleClazz!!
    }

    /**
     * Adds the action view to the map handed to the render-success callback, as an empty string
     * when the extra was absent. It also adds the intent params when present; this.params names
     * the field, not the argument.
     */
    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        actionView?.let {
            params["actionView"] = it
        }
        this.params?.let {
            params["params"] = it
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // When request 101 returns OK, the value from QRCodeScanHelper is parsed as JSON into
            // a map. A null parse leaves result as "", so the page receives json like
            // {"action":"scanResult","data":{"result":...}} with keys in insertion order.
            val scanResult = JSONUtils.toObject(
                QRCodeScanHelper.obtainScanResult(resultCode, data),
                MutableMap::class.java
            )

            val contentDataMap: MutableMap<String, Any?> = LinkedHashMap()
            contentDataMap["action"] = "scanResult"
            val dataMap: MutableMap<String, Any?> = LinkedHashMap()
            dataMap["result"] = scanResult ?: ""
            contentDataMap["data"] = dataMap
            val params: MutableMap<String, Any> = LinkedHashMap()
            params["json"] = JSONUtils.toJSON(contentDataMap)
            getWxSDKInstance()?.fireGlobalEventCallback("call", params)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendBusinessCard(event: ContactSelectEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAcceptSocketMsg(event: AcceptSocketMsgEvent) {
        // Only pages whose uri contains "broadcast.js" get socket messages, sent as action
        // "socket_message" with the text under data.message.
        if (uri.contains("broadcast.js")) {
            val javaCallJsBean = JavaCallJsBean()
            javaCallJsBean.action = "socket_message"
            javaCallJsBean.data["message"] = event.msg
            val json = JSONUtils.toJSON(javaCallJsBean)
            val params: MutableMap<String, Any> = HashMap()
            params["json"] = json
            wxSdkInstance?.fireGlobalEventCallback("call", params)
        }
    }

    override fun onBackPressed() {
        // A true result means the video player handled the press, so the page is left as is.
        if (JzvdStd.backPress()) {
            //消耗掉了
            return
        }
        // After a successful render the page is told of the back press with action "return" and
        // the action view. The community list page stays open; every other page then closes
        // normally.
        if (renderSuccessful) {
            val javaCallJsBean = JavaCallJsBean()
            javaCallJsBean.action = "return"
            javaCallJsBean.data["actionView"] = actionView
            val json = JSONUtils.toJSON(javaCallJsBean)
            val params: MutableMap<String, Any> = HashMap()
            params["json"] = json
            wxSdkInstance?.fireGlobalEventCallback("call", params)
            if (!uri.contains("community/static/js/list.js")) {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        if (reload == 1) {
            reRenderPage()
        }
    }

    /**
     * Clears the create-event flag before rendering the current uri again through
     * WeexUtils.render; without an SDK instance nothing is rendered.
     */
    open fun reRenderPage() {
        onCreateEventFired = false
        wxSdkInstance?.let { sdk ->
            WeexUtils.render(sdk, uri, name)
        }
    }
}
