// Stand-in for the Weex SDK's WXResponse: what the app's HTTP adapter answers with.
package com.taobao.weex.common;

public class WXResponse {
    public String statusCode;
    public byte[] originalData;
    public String errorMsg;
}
