/*
 * Fragment host for a Weex page that adds only its action view to the render-success callback
 * params; its argument, view and data hooks do nothing.
 */
package com.dratevio.school.weex

import android.os.Bundle

import com.dratevio.school.common.R
import com.dratevio.school.weex.base.BaseWeexFragment
import com.taobao.weex.IWXRenderListener

class WeexFragment : BaseWeexFragment(), IWXRenderListener {

    override fun onCreateRenderSuccessCallbackObject(params: MutableMap<String, Any>) {
        actionView?.let {
            params["actionView"] = it
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_weex
    }

    override fun initArgs(bundle: Bundle?) {

    }

    override fun initView() {

    }

    override fun initData() {

    }
}
