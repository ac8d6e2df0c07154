// Stand-in for the Weex SDK's WXSDKEngine: keeps the app's adapters, the module and component classes by name,
// and an in-memory storage adapter. There is no JS engine; pages are acted out through WXSDKInstance.
package com.taobao.weex;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWXStorageAdapter;
import com.taobao.weex.adapter.IWebSocketAdapterFactory;
import com.taobao.weex.common.WXException;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.component.WXComponent;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * initialize only records the InitConfig and ignores the Application, and registering only stores
 * the class by name for WXSDKInstance to look up, where Weex proper also starts its JS framework
 * and registers modules and components with it; until initialize runs, every adapter getter gives
 * null.
 */
public class WXSDKEngine {
    private static final Gson GSON = new Gson();
    static final Map<String, Class<? extends WXModule>> modules = new ConcurrentHashMap<>();
    static final Map<String, Class<? extends WXComponent>> components = new ConcurrentHashMap<>();
    private static InitConfig config = new InitConfig();
    /**
     * Items last only as long as the process, where Weex's default storage keeps them in a
     * database on disk.
     */
    private static final IWXStorageAdapter storage = new MemoryStorageAdapter();

    public static void initialize(Application app, InitConfig initConfig) {
        config = initConfig;
    }

    public static void registerModule(String name, Class<? extends WXModule> moduleClass) throws WXException {
        modules.put(name, moduleClass);
    }

    public static void registerComponent(String type, Class<? extends WXComponent> componentClass) {
        components.put(type, componentClass);
    }

    public static IWXStorageAdapter getIWXStorageAdapter() {
        return storage;
    }

    public static IWXImgLoaderAdapter getIWXImgLoaderAdapter() {
        return config.imgAdapter;
    }

    public static IWXHttpAdapter getIWXHttpAdapter() {
        return config.httpAdapter;
    }

    public static IWebSocketAdapterFactory getIWebSocketAdapterFactory() {
        return config.webSocketAdapterFactory;
    }

    /** Converts a value from the page (JSON text, map, list, number) to a Java parameter type, as the bridge does. */
    public static Object convert(Object value, Type type) {
        Class<?> raw = TypeToken.get(type).getRawType();
        if (value == null || (raw.isInstance(value) && !(type instanceof ParameterizedType))) return value;
        String json = value instanceof String && raw != String.class ? (String) value : GSON.toJson(value);
        return raw == String.class ? json : GSON.fromJson(json, type);
    }

    private static class MemoryStorageAdapter implements IWXStorageAdapter {
        private final Map<String, String> items = new ConcurrentHashMap<>();

        private static void answer(OnResultReceivedListener listener, boolean success, Object data) {
            if (listener == null) return;
            Map<String, Object> result = new HashMap<>();
            result.put("result", success ? "success" : "failed");
            if (data != null) result.put("data", data);
            listener.onReceived(result);
        }

        @Override
        public void setItem(String key, String value, OnResultReceivedListener listener) {
            boolean ok = key != null && value != null;
            if (ok) items.put(key, value);
            answer(listener, ok, null);
        }

        @Override
        public void getItem(String key, OnResultReceivedListener listener) {
            String value = key == null ? null : items.get(key);
            answer(listener, value != null, value);
        }

        @Override
        public void removeItem(String key, OnResultReceivedListener listener) {
            answer(listener, key != null && items.remove(key) != null, null);
        }

        @Override
        public void getAllKeys(OnResultReceivedListener listener) {
            answer(listener, true, new ArrayList<>(items.keySet()));
        }
    }
}
