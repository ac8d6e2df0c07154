// Stand-in for the Weex SDK's WXRequest: what the engine hands to the app's HTTP adapter.
package com.taobao.weex.common;

import java.util.Map;

public class WXRequest {
    public String url;
    public String method;
    public String body;
    public Map<String, String> paramMap;
}
