/*
 * Exposes one script-callable method that routes each request to a BaseWeexEvent chosen by
 * container name from a static map filled through register, answering with an empty string when no
 * event matches.
 */
package com.dratevio.school.weex.module;

import com.dratevio.school.weex.base.BaseWeexEvent;
import com.dratevio.school.weex.base.BaseWeexModule;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class CommonWeexModule extends BaseWeexModule {
    /**
     * Static, so registrations are shared by every module instance.
     */
    private static Map<String, BaseWeexEvent> weexEventMap = new HashMap<String, BaseWeexEvent>();

    public static void register(String key, BaseWeexEvent event) {
        // A null key or event is silently skipped, and registering an existing key replaces the
        // earlier event.
        if (key != null && event != null) {
            weexEventMap.put(key, event);
        }
    }

    public static void unregister(String key) {
    }

    /**
     * 全局事件
     */
    @JSMethod
    public void call(String container, String action, JSCallback callBack) {
        Timber.tag("Weex").e("container=" + container + "  jsonStr=" + action + "   callback=" + callBack);
        try {
            BaseWeexEvent weexEvent = weexEventMap.get(container);
            if (weexEvent != null) {
                weexEvent.call(action, callBack);
            } else {
                // An unknown container still answers, so the script side gets a reply instead of
                // waiting.
                if (callBack != null) {
                    callBack.invoke("");
                }
            }
        } catch (Exception e) {
            // Any exception from the event is only logged, and the callback is not invoked in that
            // case.
            Timber.tag("Weex").e(e);
        }

    }


}
