/*
 * Drives the Alipay SDK's pay and auth calls from one shared instance, and initialize must be
 * called first. initialize stores the listener, a weak reference to the activity and a handler
 * bound to the calling thread's Looper. Each pay or auth call runs the blocking SDK task on a new
 * thread, which posts the result map back through that handler tagged SDK_PAY_FLAG or
 * SDK_AUTH_FLAG. The handler turns pay results into listener callbacks and auth results into a
 * Toast. destroy clears this state, so pay refuses to run until initialize is called again.
 */
package com.dratevio.school.common.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class AliPayUtil {

    private static final String TAG = "AliPayUtil";
    // 单例模式
    private static final AliPayUtil INSTANCE = new AliPayUtil();
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Maps SDK resultStatus codes to user-facing text; the handler reads it only for codes it does
     * not branch on itself, such as "6002" or "4000".
     */
    private static final Map<String, String> RESULT_STATUS = new HashMap<>();
    /**
     * Weak so the singleton does not keep a finished activity alive; get() returns null once the
     * activity is collected.
     */
    private WeakReference<Activity> weakReference;
    private IAliPayListener iAliPayResult;
    private AliPayHandler handler;

    static {
        RESULT_STATUS.put("9000", "订单支付成功");
        RESULT_STATUS.put("8000", "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
        RESULT_STATUS.put("6001", "用户中途取消");
        RESULT_STATUS.put("6002", "网络连接出错");
        RESULT_STATUS.put("6004", "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态");
        RESULT_STATUS.put("5000", "重复请求");
        RESULT_STATUS.put("4000", "订单支付失败");
    }

    public static AliPayUtil getInstance() {
        return INSTANCE;

    }

    /**
     * Calling this again replaces all three fields, so only the latest listener hears results. The
     * no-argument Handler constructor binds to this thread's Looper and throws if the thread has
     * none, so results are delivered on this thread.
     */
    public void initialize(Activity activity, IAliPayListener iAliPayResult) {
        this.iAliPayResult = iAliPayResult;
        weakReference = new WeakReference<>(activity);
        handler = new AliPayHandler(this);
    }

    public void pay(AliPayParams aliPayParams) {
        // Fails fast on the calling thread when initialize was never called, destroy has run, or
        // the activity was collected.
        if (weakReference == null || weakReference.get() == null || iAliPayResult == null) {
            throw new IllegalStateException("you must call initialize to init Alipay first!");
        }
        final String payInfo = AliPayParams.toPayInfo(aliPayParams);
        Timber.tag(TAG).e(payInfo);
        // Copied into a local so the worker posts to the handler that existed at call time, even
        // if destroy nulls the field meanwhile.
        final AliPayHandler payHandler = handler;
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(weakReference.get());
            // payV2 blocks until the Alipay flow ends, which is why it runs on a separate thread
            // rather than the caller's.
            Map<String, String> result = alipay.payV2(payInfo, true);
            Timber.tag(TAG).e("alipay result = %s", result);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            payHandler.sendMessage(msg);
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Same flow as pay(AliPayParams), but takes an already built order string and skips toPayInfo.
     */
    public void pay(String orderInfo) {
        if (weakReference == null || weakReference.get() == null || iAliPayResult == null) {
            throw new IllegalStateException("you must call initialize to init Alipay first!");
        }
        final String payInfo = orderInfo;
        Timber.tag(TAG).e(orderInfo);
        final AliPayHandler payHandler = handler;
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(weakReference.get());
            Map<String, String> result = alipay.payV2(payInfo, true);

            Timber.tag(TAG).e("alipay result = %s", result);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            payHandler.sendMessage(msg);
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * The result is tagged SDK_AUTH_FLAG and only shown as a Toast; the listener is not called.
     */
    public void auth(String authInfo) {
        final String authInfoStr = authInfo;
        final AliPayHandler authHandler = handler;
        Runnable authRunnable = () -> {
            // 构造AuthTask 对象
            AuthTask authTask = new AuthTask(weakReference.get());
            // 调用授权接口，获取授权结果
            Map<String, String> result = authTask.authV2(authInfoStr, true);

            Message msg = new Message();
            msg.what = SDK_AUTH_FLAG;
            msg.obj = result;
            authHandler.sendMessage(msg);
        };

        // 必须异步调用
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    /**
     * Builds a throwaway PayTask from the given activity, so it does not depend on initialize.
     */
    public String getSDKVersion(Activity activity) {
        PayTask payTask = new PayTask(activity);
        return payTask.getVersion();
    }

    public String sign(String content, String privateKey) {
        return SignUtil.sign(content, privateKey);
    }

    public String getSignType() {
        // Returns the key and quoted value as one fragment, sign_type="RSA", not the bare
        // algorithm name.
        return "sign_type=\"RSA\"";
    }

    /**
     * Only switches the SDK to the sandbox; passing false leaves the current environment as it is.
     */
    public void setSandboxMode(boolean sandboxMode) {
        if (sandboxMode) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }

    /**
     * A result already in flight still reaches the old handler, which finds no listener and drops
     * it.
     */
    public void destroy() {
        if (weakReference != null) {
            weakReference.clear();
            weakReference = null;
        }
        iAliPayResult = null;
        handler = null;
    }

    /**
     * Static, so it holds no implicit outer reference. It reads the singleton's fields when each
     * message is handled, so a destroy or initialize in between is seen.
     */
    private static class AliPayHandler extends Handler {

        AliPayUtil aliPayUtil;

        AliPayHandler(AliPayUtil aliPayUtil) {
            this.aliPayUtil = aliPayUtil;
        }

        @Override
        public void handleMessage(Message msg) {

            Activity activity = aliPayUtil.weakReference == null ? null : aliPayUtil.weakReference.get();

            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // Once destroy has cleared the listener, the pay result is dropped without any
                    // callback.
                    if (aliPayUtil.iAliPayResult == null) {
                        break;
                    }
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    Timber.tag(TAG).d("handleMessage pay result = %s", payResult.toString());
                    // "9000" calls paySuccess, "6001" calls payCancel, and "8000" and every other
                    // code call payError.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        aliPayUtil.iAliPayResult.paySuccess();
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // "支付结果确认中";
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        aliPayUtil.iAliPayResult.payError("支付结果确认中");
                    } else if (TextUtils.equals(resultStatus, "6001")) {
                        // "用户取消";
                        aliPayUtil.iAliPayResult.payCancel();
                    } else {
                        // 其他值就当做是支付失败
                        // "支付失败";
                        String payResultStatusStr = "支付失败";
                        // For example, "6002" gets the network message from RESULT_STATUS, while a
                        // code absent from the map, such as "1234" or null, keeps the generic
                        // failure text.
                        if (AliPayUtil.RESULT_STATUS.containsKey(resultStatus)) {
                            payResultStatusStr = AliPayUtil.RESULT_STATUS.get(resultStatus);
                        }
                        aliPayUtil.iAliPayResult.payError(payResultStatusStr);
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    // With the activity gone there is nothing to attach the Toast to, so the auth
                    // result is dropped.
                    if (activity == null) {
                        break;
                    }
                    // Success needs both resultStatus "9000" and resultCode "200"; either Toast
                    // shows the auth code.
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        Toast.makeText(activity, "授权成功\n" +
                                String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();
                    } else {
                        // 其他状态值则为授权失败
                        Toast.makeText(activity, "授权失败" +
                                String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }

                default:
                    break;
            }
        }
    }
}
