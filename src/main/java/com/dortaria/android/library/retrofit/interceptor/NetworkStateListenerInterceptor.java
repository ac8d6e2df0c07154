/*
 * Fails a request at once when the device reports no usable network. Any failure from the rest of
 * the OkHttp chain becomes an IOException with a localized message. Timeouts and unknown hosts get
 * their own string resources, and other failures reuse the original exception's message.
 */
package com.dortaria.android.library.retrofit.interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.annotation.NonNull;

import com.dortaria.android.library.retrofit.R;
import com.dortaria.android.library.retrofit.exception.NetworkException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * @Description: 网络请求监听
 */

public class NetworkStateListenerInterceptor implements Interceptor {
    private Context appContext;

    public NetworkStateListenerInterceptor(Context context) {
        // Only the application context is kept, so the interceptor does not hold the component
        // that created it.
        appContext = context.getApplicationContext();
    }

    /**
     * @Description: 判断网络是否可用
     * @param: [context]
     * @return: boolean
     */
    private static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as unavailable.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    /**
     * Every failure surfaces as an IOException whose cause is a NetworkException with the same
     * message, so OkHttp hands it to the call's callback.
     */
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // 检测网络是否可用
        if (!isNetworkAvailable(appContext)) {
            throw networkFailure(appContext.getString(R.string.common_str_network_error));
        }

        try {
            Response originalResponse = chain.proceed(chain.request());
            return originalResponse;
        } catch (Exception e) {
            // The catch also takes IOExceptions and runtime exceptions from later interceptors, so
            // every failure leaves through networkFailure. The original exception is not attached
            // as a cause, and its message may be null.
            if (e instanceof SocketTimeoutException) {
                throw networkFailure(appContext.getString(R.string.common_str_network_timeout));
            } else if (e instanceof UnknownHostException) {
                throw networkFailure(appContext.getString(R.string.common_str_network_hostname_resolve_failure));
            }
            // 其他原因抛出异常
            throw networkFailure(e.getMessage());
        }
    }

    private static IOException networkFailure(String message) {
        return new IOException(message, new NetworkException(message));
    }
}
