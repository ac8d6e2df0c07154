/*
 * InvocationHandler for a dynamic proxy over a service object whose methods return
 * ObservableSource. Each proxied call becomes an Observable that invokes the real method. On a
 * token error it asks the callback for a refresh, waits for that to emit, then runs the call again
 * after letting the callback prepare it.
 */
package com.dortaria.android.library.retrofit.token;

import androidx.annotation.NonNull;

import com.dratevio.school.retrofit.token.exception.AccessTokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenOutOfDateException;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @Description: 动态代理类, 比较核心
 */

public class TokenProxyHandler implements InvocationHandler {

    /**
     * Each call through this proxy keeps its own two flags. That call's failure sets them, and
     * the next run of its invoke step clears them.
     */
    private Object target;
    private TokenHandleCallback callback;

    public TokenProxyHandler(@NonNull Object target, @NonNull TokenHandleCallback callback) {
        this.target = target;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        final boolean[] accessRefreshPending = {false};
        final boolean[] tokenRefreshPending = {false};
        // Invoking inside flatMap after just(0) makes the real method run on each subscription, so
        // every resubscription by retryWhen makes a fresh call.
        return Observable.just(0)
                .flatMap(integer -> {
                    try {
                        // 如果token和refreshToken失效的话，实现自动重试机制，
                        // 这里需要在refreshToken的时候做刷新等待的操作，所以需要在token刷新成功之后调用相应接口，已保证到这一步token是有效的
                        // 修改对应接口AccessToken和RefreshToken
                        if (accessRefreshPending[0]) {
                            callback.prepareAccessRefresh(method, args);
                            accessRefreshPending[0] = false;
                        }
                        if (tokenRefreshPending[0]) {
                            callback.prepareTokenRefresh(method, args);
                            tokenRefreshPending[0] = false;
                        }
                        // A result that is not an ObservableSource fails the cast, and that
                        // exception becomes the stream's error like any other.
                        return (ObservableSource<?>) method.invoke(target, args);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Unwraps InvocationTargetException so the retry logic sees the method's
                        // own exception type.
                        return Observable.<Object>error(e instanceof InvocationTargetException && e.getCause() != null
                                ? e.getCause() : e);
                    }
                })
                .retryWhen(observable -> observable.flatMap(e -> {
                    // Each error is routed by type. An Observable returned here triggers one retry
                    // for each item it emits, and its error ends the whole call. There is no retry
                    // limit.
                    if (e instanceof AccessTokenInvalidException) {
                        Observable<?> refreshObservable = callback.refreshAccessToken();
                        // The flag is set before the refresh is subscribed, so it is already true
                        // when the refresh's first item causes the retry.
                        accessRefreshPending[0] = true;
                        return refreshObservable;
                    } else if (e instanceof TokenOutOfDateException) {
                        Observable<?> accessTokenObservable = callback.retryRequest(callback.resolveToken(method, args),
                                callback.getCurrentToken());
                        tokenRefreshPending[0] = true;
                        return accessTokenObservable;
                    } else if (e instanceof TokenInvalidException) {
                        // The token cannot be recovered, so the callback is notified and the error
                        // passes on without a retry.
                        callback.onTokenInvalid();
                        return Observable.error(e);
                    } else {
                        return Observable.error(e);
                    }
                }));
    }
}
