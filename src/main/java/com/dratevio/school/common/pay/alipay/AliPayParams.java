/*
 * Holds the request fields for an Alipay app payment, with the order details nested in
 * BodyContent. toPayInfo flattens them into the key=value&key=value order string that
 * AliPayUtil.pay(AliPayParams) hands to the SDK.
 */
package com.dratevio.school.common.pay.alipay;

import com.dratevio.school.utils.JSONUtils;

import java.net.URLEncoder;

import timber.log.Timber;

public class AliPayParams {

    public String app_id;
    public BodyContent biz_content;
    public String charset;
    public String format;
    public String method;
    public String notify_url;
    public String sign_type;
    public String sign;
    public String timestamp;
    public String version;

    public static class BodyContent {
        public String product_code;
        public String goods_type;
        public String out_trade_no;
        public String timeout_express;
        public String total_amount;
        public String subject;
        public String body;
    }

    /**
     * Keys are appended in a fixed order, alphabetical from app_id to version with sign last. Only
     * biz_content is transformed; every other value is concatenated as it stands.
     */
    public static String toPayInfo(AliPayParams alipayParams) {
        String alipayParamsString = "app_id=" + alipayParams.app_id;
        try {
            // BodyContent is serialized to JSON and then URL-encoded as UTF-8, so characters such
            // as braces, quotes and & inside it cannot break the outer &-separated string.
            alipayParamsString += "&biz_content=" + URLEncoder.encode(JSONUtils.toJSON(alipayParams.biz_content), "UTF-8");
        } catch (Exception e) {
            Timber.tag("AliPayUtil").e(e);
        }
        alipayParamsString += "&charset=" + alipayParams.charset;
        alipayParamsString += "&format=" + alipayParams.format;
        alipayParamsString += "&method=" + alipayParams.method;
        alipayParamsString += "&notify_url=" + alipayParams.notify_url;
        alipayParamsString += "&sign_type=" + alipayParams.sign_type;
        alipayParamsString += "&timestamp=" + alipayParams.timestamp;
        alipayParamsString += "&version=" + alipayParams.version;
        alipayParamsString += "&sign=" + alipayParams.sign;
        return alipayParamsString;
    }
}
