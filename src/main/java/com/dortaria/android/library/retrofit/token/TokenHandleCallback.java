/*
 * Hooks that TokenProxyHandler relies on to name a request's token, refresh tokens and report an
 * unusable token. They also let it prepare a call's method and arguments before the call runs
 * again.
 */
package com.dortaria.android.library.retrofit.token;

import io.reactivex.Observable;

import java.lang.reflect.Method;

/**
 * @Description: token统一处理的回调
 */

public interface TokenHandleCallback {

    String resolveToken(Method method, Object[] args);

    Observable<?> retryRequest(String tokenKey, String accessToken);

    Observable<?> refreshAccessToken();

    String getCurrentToken();

    void onTokenInvalid();

    void prepareAccessRefresh(Method method, Object[] args);

    void prepareTokenRefresh(Method method, Object[] args);
}
