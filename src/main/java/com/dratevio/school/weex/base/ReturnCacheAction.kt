/*
 * Reads the cache size through CacheUtils and pushes it to the Weex page. The size is wrapped in a
 * JavaCallJsBean with action "returnCache", turned into JSON, and fired as the global "call" event
 * on the event's Weex instance.
 */
package com.dratevio.school.weex.base

import android.app.Activity
import com.dratevio.school.common.utils.CacheUtils
import com.dratevio.school.utils.JSONUtils
import com.dratevio.school.weex.bean.JavaCallJsBean
import com.taobao.weex.WXSDKInstance
import io.reactivex.functions.Consumer
import timber.log.Timber

/**
 * 返回缓存大小
 */
class ReturnCacheAction internal constructor(private val activity: Activity, private val event: BaseWeexEvent) {
    operator fun invoke() {
        // The size arrives in the subscription callback, not as a return value; errors are only
        // logged under the "BaseWeexEvent" tag.
        CacheUtils.getCacheSize(activity)
            .subscribe(Consumer { s ->
                val bean = JavaCallJsBean()
                bean.action = "returnCache"
                bean.data["size"] = s
                val json: String = JSONUtils.toJSON(bean)
                val params: MutableMap<String, Any> = HashMap()
                params["json"] = json
                // The instance is held weakly, so it may already be gone; in that case the size is
                // quietly dropped.
                val instance: WXSDKInstance? = event.wxSdkInstance.get()
                instance?.fireGlobalEventCallback("call", params)
            }, Consumer<Throwable> { e -> Timber.tag("BaseWeexEvent").e(e) })
    }
}
