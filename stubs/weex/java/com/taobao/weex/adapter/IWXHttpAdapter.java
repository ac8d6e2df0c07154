// Stand-in for the Weex SDK's HTTP adapter interface: the app's adapter fetches remote pages and a page's requests.
package com.taobao.weex.adapter;

import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;

public interface IWXHttpAdapter {
    void sendRequest(WXRequest request, OnHttpListener listener);

    interface OnHttpListener {
        void onHttpFinish(WXResponse response);
    }
}
