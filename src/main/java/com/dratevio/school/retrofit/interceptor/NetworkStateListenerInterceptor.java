/*
 * Interceptor that fails a request early when the device has no available network and turns
 * failures during the call into IOExceptions with localized messages. Each thrown IOException
 * carries a NetworkException with the same message as its cause, so callers can recognise these
 * errors by the cause's type.
 */
package com.dratevio.school.retrofit.interceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dratevio.school.common.R;
import com.dratevio.school.retrofit.exception.NetworkException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 网络状态拦截器
 */
public class NetworkStateListenerInterceptor implements Interceptor {
    private Context applicationContext;


    public NetworkStateListenerInterceptor(Context applicationContext) {
        // Stores the application context, so the interceptor does not keep the passed-in context
        // alive.
        this.applicationContext = applicationContext.getApplicationContext();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (!isConnectInternet(applicationContext)) {
            // Thrown before proceeding, so no connection is attempted while the device is offline.
            throw networkFailure(applicationContext.getString(R.string.common_str_network_error));
        } else {
            try {
                return chain.proceed(chain.request());
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    throw networkFailure(applicationContext.getString(R.string.common_str_network_timeout));
                } else if (e instanceof UnknownHostException) {
                    throw networkFailure(applicationContext.getString(R.string.common_str_network_hostname_resolve_failure));
                } else {
                    throw networkFailure(e.getMessage());
                }
            }
        }
    }

    private static IOException networkFailure(String message) {
        return new IOException(message, new NetworkException(message));
    }

    private static boolean isConnectInternet(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ConnectivityManager cmgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = null;
        if (cmgr != null) {
            ni = cmgr.getActiveNetworkInfo();
        }
        // A null context, a missing ConnectivityManager or no active network all count as offline.
        return ni != null && ni.isAvailable();
    }
}
