/*
 * Bridges a Weex login request to native WeChat authorization. handleLogin reads the login type
 * from the bean's data. For "wx" it starts WeChatUtils.login and returns true at once; every other
 * type returns false and does nothing. The return value only says whether the request was
 * accepted, because the WeChat code arrives later through the listener.
 */
package com.dratevio.school.weex.login

import android.content.Context

import com.dratevio.school.common.pay.wxpay.WeChatUtils
import com.dratevio.school.common.toastDefault
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.base.BaseWeexEvent
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.dratevio.school.weex.bean.JsCallJavaBean
import com.taobao.weex.bridge.JSCallback

import timber.log.Timber

object LoginWeexHandler {

    fun handleLogin(context: Context, bean: JsCallJavaBean, callback: JSCallback?) = with(bean.data) {
        when (type) {
            "qq" -> return@with false
            "wx" -> {
                WeChatUtils.login(context, object : WeChatUtils.LoginResultListener {
                    override fun onWeChatCodeObtained(code: String) {
                        val jcBean = JavaCallJsBean()
                        // The reply's action is taken from the incoming bean through
                        // BaseWeexEvent, tying this answer to the request that started the login.
                        jcBean.action = BaseWeexEvent.getCallbackAction(bean)
                        jcBean.data = mapOf("code" to code)

                        val json = JSONUtils.toJSON(jcBean)
                        Timber.tag("Weex").e(json)
                        // If callback is null, the code is only logged and never reaches the JS
                        // side.
                        callback?.invoke(json)
                    }

                    override fun onWeChatLoginFail(errorMsg: String) {
                        Timber.tag("Weex").e(errorMsg)

                        // On failure the JS side gets no callback; only a toast is shown to the
                        // user.
                        context.toastDefault("微信授权登录失败")
                    }

                })
                return@with true
            }
            "weibo" -> return@with false
            else -> return@with false
        }
    }

}
