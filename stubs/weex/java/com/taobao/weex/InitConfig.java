// Stand-in for the Weex SDK's InitConfig: carries the app's adapters to WXSDKEngine.initialize.
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWebSocketAdapterFactory;

/**
 * Builder fills one InitConfig, whose adapter fields WXSDKEngine reads directly; build() returns
 * that same object.
 */
public class InitConfig {
    IWXImgLoaderAdapter imgAdapter;
    IWXHttpAdapter httpAdapter;
    IWebSocketAdapterFactory webSocketAdapterFactory;

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            config.imgAdapter = adapter;
            return this;
        }

        public Builder setHttpAdapter(IWXHttpAdapter adapter) {
            config.httpAdapter = adapter;
            return this;
        }

        public Builder setWebSocketAdapterFactory(IWebSocketAdapterFactory factory) {
            config.webSocketAdapterFactory = factory;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
