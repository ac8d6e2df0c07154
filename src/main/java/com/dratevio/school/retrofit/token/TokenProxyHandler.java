/*
 * Wraps a call on the target in an Observable that invokes the method again on each resubscription
 * and reacts to its errors through retryWhen. An access-token or token-expiry error subscribes to
 * the callback's refresh Observable and sets a flag. When that Observable emits, the chain
 * resubscribes, the flag patches the arguments from GlobalTokenManager and the method runs again.
 * Other errors go to the callback or the crash reporter and then downstream.
 */
package com.dratevio.school.retrofit.token;

import com.dratevio.school.common.utils.CrashManager;
import com.dratevio.school.retrofit.token.exception.AccessTokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenOutOfDateException;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dynamic-proxy handler that wraps each proxied call returning an Observable and retries it after
 * token errors. Each call keeps its own pair of flags.
 */
public class TokenProxyHandler implements InvocationHandler {

    /**
     * Caps access-token refreshes per call. With 3, the first three such errors each trigger a
     * refresh and the fourth is passed downstream, so the method runs at most four times for this
     * cause.
     */
    private static final int DEFAULT_CONNECT_ACCESS_TOKEN_SIZE = 3;

    private Object target;
    private TokenHandleCallback callback;

    public TokenProxyHandler(Object target, TokenHandleCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {

        // Never reset, so the cap counts every access-token error in this call, even when token
        // refreshes happen between them.
        final AtomicInteger refreshTime = new AtomicInteger(0);
        final AtomicBoolean isTokenNeedRefresh = new AtomicBoolean(false);
        final AtomicBoolean isAccessTokenInvalid = new AtomicBoolean(false);

        // just(0) with flatMap defers the reflective call until subscription, so every
        // resubscription from retryWhen runs the flag checks and invokes the method again.
        return Observable.just(0)
                .flatMap(integer -> {
                    try {
                        // 1 检验全局token是否失效
                        if (isAccessTokenInvalid.get()) {
                            // access token已经过期，更新access token
                            callback.updateMethodAccessToken(method, args);
                            // Cleared after patching. The flags belong to this call only.
                            isAccessTokenInvalid.set(false);
                        }
                        // args is the same array on every attempt, so patched values stay in it
                        // for later retries.
                        if (isTokenNeedRefresh.get()) {
                            // token已经过期，更新token
                            callback.updateMethodToken(method, args);
                            isTokenNeedRefresh.set(false);
                        }

                        // 请求接口
                        return (ObservableSource<?>) method.invoke(target, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Reflection wraps exceptions thrown by the method in
                        // InvocationTargetException, and unwrapping lets the retry handler match
                        // the real type. A result that is not an ObservableSource fails the cast
                        // and is handled here too.
                        return Observable.error(e instanceof InvocationTargetException && e.getCause() != null
                                ? e.getCause() : e);
                    }
                })
                // 接收到Error才能提供新的Observable
                .retryWhen(observable -> observable.flatMap((Function<Throwable, ObservableSource<?>>) err -> {
                    if (err instanceof AccessTokenInvalidException) {
                        if (refreshTime.get() >= DEFAULT_CONNECT_ACCESS_TOKEN_SIZE) {
                            return Observable.error(err);
                        }
                        refreshTime.incrementAndGet();
                        Observable<?> accessTokenObserver = callback.getAccessToken();
                        // Set before returning, so it is already true when the returned Observable
                        // is subscribed and emits, which triggers the resubscription that patches
                        // the arguments.
                        isAccessTokenInvalid.set(true);
                        return accessTokenObserver;
                    } else if (err instanceof TokenOutOfDateException) {
                        // Token过期
                        Observable<?> tokenObserver =
                                callback.refreshToken(callback.getOldToken(method, args), callback.getRefreshToken());
                        // Expiry errors are not counted, so repeated expiry errors keep refreshing
                        // without limit.
                        isTokenNeedRefresh.set(true);
                        return tokenObserver;
                    } else if (err instanceof TokenInvalidException) {
                        // 认证不通过，结束此次Observable
                        callback.onTokenInvalid();
                        return Observable.error(err);
                    } else if (err instanceof UnknownHostException) {
                        // 未找到Host,结束此次Observable
                        callback.onHostNotFound();
                        return Observable.error(err);
                    } else {
                        // 未知的异常
                        BuglyLog.e(CrashManager.TAG, method.getName());
                        // Any other error, including a failure while patching arguments, is
                        // reported with the method name logged first and then passed downstream.
                        CrashReport.postCatchedException(err);
                        return Observable.error(err);
                    }
                }));
    }
}
