package com.dratevio.school.retrofit.token;

import android.text.TextUtils;

import com.dratevio.school.common.utils.XRetrofitManager;

import io.reactivex.Observable;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import retrofit2.http.Field;
import retrofit2.http.Query;

/**
 * Hooks TokenProxyHandler uses to refresh tokens, patch the retried call's arguments and report
 * terminal failures.
 */
public interface TokenHandleCallback {

    /**
     * Defined to handle the need to refresh the access token.
     *
     * @return the Observable of you return data type.
     */
    Observable<?> getAccessToken();

    /**
     * Defined to handle the need to refresh the certification token.
     *
     * @param oldToken      the old certification token.
     * @param refreshToken  the refresh token.
     * @return the Observable of you return data type.
     */
    Observable<?> refreshToken(String oldToken, String refreshToken);

    /**
     * Defined to handle the operation that token is invalid
     */
    void onTokenInvalid();

    /**
     * Defined to handle the operation that host is not found
     */
    void onHostNotFound();

    /**
     * 默认更新全局Token
     *
     * @param method 需要重新请求的代理接口
     * @param args 请求参数
     */
    default void updateMethodToken(Method method, Object[] args) {
        // Throws when the global parameter name is null or empty, before any argument is touched.
        String tokenName = XRetrofitManager.Get().getGlobalTokenParameterName();
        if (TextUtils.isEmpty(tokenName)) {
            throw new IllegalArgumentException("you had't initialized " +
                    "the global token parameter name");
        }
        Annotation[][] annotationArray = method.getParameterAnnotations();
        if (annotationArray != null && annotationArray.length > 0) {
            for (int i = 0, length = annotationArray.length; i < length; i++) {
                // isFirst stays true until a parameter has been replaced.
                boolean isFirst = true; // 如果@Query("name")和@Field("name")出现多次，那么这里只能选取第一个
                Annotation[] annotations = annotationArray[i];
                for (Annotation annotation : annotations) {
                    if (annotation instanceof Query) {
                        if (tokenName.equals(((Query) annotation).value())) {
                            // Overwrites the caller's args array in place. The retried call reuses
                            // this same array.
                            args[i] = GlobalTokenManager.getToken();
                            isFirst = false;
                            break;
                        }
                    } else if (annotation instanceof Field) {
                        if (tokenName.equals(((Field) annotation).value())) {
                            args[i] = GlobalTokenManager.getToken();
                            isFirst = false;
                            break;
                        }
                    }
                }
                // Stops at the first parameter whose @Query or @Field name matches, so later
                // parameters with the same name keep their old value.
                if (!isFirst) {
                    break;
                }
            }
        }
    }

    /**
     * 默认更新全局AccessToken
     *
     * @param method 需要重新请求的代理接口
     * @param args 请求参数
     */
    default void updateMethodAccessToken(Method method, Object[] args) {
        // Same rules as updateMethodToken, but matches the access token parameter name and writes
        // the access token.
        String tokenName = XRetrofitManager.Get().getGlobalAccessTokenParameterName();
        if (TextUtils.isEmpty(tokenName)) {
            throw new IllegalArgumentException("you had't initialized " +
                    "the global token parameter name");
        }
        Annotation[][] annotationArray = method.getParameterAnnotations();
        // A method with no parameters leaves args untouched.
        if (annotationArray.length > 0) {
            for (int i = 0, length = annotationArray.length; i < length; i++) {
                boolean isFirst = true; // 如果@Query("name")和@Field("name")出现多次，那么这里只能选取第一个
                Annotation[] annotations = annotationArray[i];
                for (Annotation annotation : annotations) {
                    if (annotation instanceof Query) {
                        if (tokenName.equals(((Query) annotation).value())) {
                            args[i] = GlobalTokenManager.getAccessToken();
                            isFirst = false;
                            break;
                        }
                    } else if (annotation instanceof Field) {
                        if (tokenName.equals(((Field) annotation).value())) {
                            args[i] = GlobalTokenManager.getAccessToken();
                            isFirst = false;
                            break;
                        }
                    }
                }
                if (!isFirst) {
                    break;
                }
            }
        }
    }

    /**
     * 默认获取旧Token值
     *
     * @param method 需要重新请求的代理接口
     * @param args 请求参数
     */
    default String getOldToken(Method method, Object[] args) {
        String tokenName = XRetrofitManager.Get().getGlobalTokenParameterName();
        if (TextUtils.isEmpty(tokenName)) {
            throw new IllegalArgumentException("you had't initialized " +
                    "the global token parameter name");
        }
        // Both @Query and @Field parameters are read. The cast fails
        // if the matching argument is not a String.
        Annotation[][] annotationArray = method.getParameterAnnotations();
        if (annotationArray != null && annotationArray.length > 0) {
            for (int i = 0, length = annotationArray.length; i < length; i++) {
                Annotation[] annotations = annotationArray[i];
                for (Annotation annotation : annotations) {
                    if (annotation instanceof Query) {
                        if (tokenName.equals(((Query) annotation).value())) {
                            return (String) args[i];
                        }
                    } else if (annotation instanceof Field) {
                        if (tokenName.equals(((Field) annotation).value())) {
                            return (String) args[i];
                        }
                    }
                }
            }
        }
        // Null when no parameter carries the token name.
        return null;
    }

    /**
     * Defined to handle refresh token value
     *
     * @return refresh token value
     */
    default String getRefreshToken() {
        // Empty by default. Override when refreshToken needs a real refresh token.
        return "";
    }
}
