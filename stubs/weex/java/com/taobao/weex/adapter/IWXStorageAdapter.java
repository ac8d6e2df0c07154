// Stand-in for the Weex SDK's storage adapter interface; answers come as {"result": "success"|"failed", "data": ...}.
package com.taobao.weex.adapter;

import java.util.Map;

public interface IWXStorageAdapter {
    void setItem(String key, String value, OnResultReceivedListener listener);

    void getItem(String key, OnResultReceivedListener listener);

    void removeItem(String key, OnResultReceivedListener listener);

    void getAllKeys(OnResultReceivedListener listener);

    interface OnResultReceivedListener {
        void onReceived(Map<String, Object> data);
    }
}
