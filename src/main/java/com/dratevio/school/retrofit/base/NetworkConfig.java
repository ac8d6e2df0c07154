/*
 * Carries the settings the network layer reads when it builds its Retrofit and OkHttp clients.
 * Builder writes each setting straight into one NetworkConfig, and build validates and returns
 * that same object, so the getters see exactly what the setters wrote. Token status codes and
 * parameter names go into a TokenStatusCodeConfig that is created on first use, and token handling
 * requires a callback before build succeeds.
 */
package com.dratevio.school.retrofit.base;

import android.text.TextUtils;

import com.dratevio.school.retrofit.token.TokenHandleCallback;
import com.dratevio.school.retrofit.token.TokenStatusCodeConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;

/**
 * 网络配置信息对象，包含retrofit/okhttp相关配置
 * 使用builder的模式来初始化整个NetworkConfig (the library's NetworkConfig with the app's builder
 * names and token types)
 */
public class NetworkConfig {
    /**
     * Required: build rejects null or empty.
     */
    private String baseUrl;//baseUrl
    private boolean debugMode;//是否开启HttpLoggingInterceptor
    /**
     * Used when the matching setter is never called; all three are seconds.
     */
    private int connectionTimeout = 15;//连接超时时间(秒)
    private int readTimeout = 20;//读取超时时间(秒)
    private int writeTimeout = 50;//写入超时时间(秒)
    /**
     * Has no builder setter, so configs from Builder keep 0.
     */
    private int successStatusCode = 0;//接口返回结果的成功标示
    private boolean retryOnFail = true;//连接失败时是否重试
    private boolean needHandleTokenException;//token的检查是否开启，如果开启，那么apiService会被动态代理，并使用自定义转换器
    private boolean needHandleAccessTokenException;//access token的检查是否开启
    /**
     * Stays null unless a token setter was called, so readers of getTokenStatusCodeConfig must
     * allow null.
     */
    private TokenStatusCodeConfig tokenStatusCodeConfig;//token相关的状态码配置
    private TokenHandleCallback tokenHandleCallback;//token相关的回调
    /**
     * Null rather than empty until addInterceptor is first called.
     */
    private List<Interceptor> interceptors;//应用拦截器
    private List<Interceptor> networkInterceptors;//网络拦截器

    /**
     * Getters return the stored references as they are, so the interceptor list can be changed by
     * whoever reads it.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public int getSuccessStatusCode() {
        return successStatusCode;
    }

    public boolean isRetryOnFail() {
        return retryOnFail;
    }

    public boolean isNeedHandleTokenException() {
        return needHandleTokenException;
    }

    public boolean isNeedHandleAccessTokenException() {
        return needHandleAccessTokenException;
    }

    public TokenStatusCodeConfig getTokenStatusCodeConfig() {
        return tokenStatusCodeConfig;
    }

    public TokenHandleCallback getTokenHandleCallback() {
        return tokenHandleCallback;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public List<Interceptor> getNetworkInterceptors() {
        return networkInterceptors;
    }

    public static class Builder {

        /**
         * One config shared by all setters; build hands back this same object, so a setter called
         * after build still changes the built config.
         */
        private final NetworkConfig config = new NetworkConfig();

        private TokenStatusCodeConfig tokenConfig() {
            // Created on first use, so the token setters can be called in any order and all write
            // into one config.
            if (config.tokenStatusCodeConfig == null) {
                config.tokenStatusCodeConfig = new TokenStatusCodeConfig();
            }
            return config.tokenStatusCodeConfig;
        }

        public Builder setBaseUrl(String baseUrl) {
            // Stored as given; only build checks it.
            config.baseUrl = baseUrl;
            return this;
        }

        public Builder setDebugMode(boolean debugMode) {
            config.debugMode = debugMode;
            return this;
        }

        /**
         * Like the other two timeout setters, no range check: zero or negative values pass through
         * unchanged.
         */
        public Builder setConnectionTimeoutSecond(int second) {
            config.connectionTimeout = second;
            return this;
        }

        public Builder setReadTimeoutSecond(int second) {
            config.readTimeout = second;
            return this;
        }

        public Builder setWriteTimeoutSecond(int second) {
            config.writeTimeout = second;
            return this;
        }

        public Builder setRetryOnFail(boolean retryOnFail) {
            config.retryOnFail = retryOnFail;
            return this;
        }

        /**
         * Turning this or the access token check on makes build require setTokenHandleCallback.
         */
        public Builder setNeedHandleTokenException(boolean need) {
            config.needHandleTokenException = need;
            return this;
        }

        public Builder setNeedHandleAccessTokenException(boolean need) {
            config.needHandleAccessTokenException = need;
            return this;
        }

        public Builder setGlobalTokenParameterName(String name) {
            tokenConfig().setGlobalTokenParameterName(name);
            return this;
        }

        public Builder setGlobalAccessTokenParameterName(String name) {
            tokenConfig().setGlobalAccessTokenParameterName(name);
            return this;
        }

        public Builder setTokenInvalidStatusCode(int code) {
            tokenConfig().setTokenInvalidCode(code);
            return this;
        }

        public Builder setTokenOutOfDateStatusCode(int code) {
            tokenConfig().setTokenOutOfDateCode(code);
            return this;
        }

        public Builder setAccessTokenInvalidStatusCode(int code) {
            tokenConfig().setAccessTokenInvalidCode(code);
            return this;
        }

        public Builder setTokenHandleCallback(TokenHandleCallback callback) {
            config.tokenHandleCallback = callback;
            return this;
        }

        /**
         * Interceptors keep the order they were added in, duplicates included, since the list is
         * an ArrayList.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (config.interceptors == null) {
                config.interceptors = new ArrayList<>();
            }
            config.interceptors.add(interceptor);
            return this;
        }

        /**
         * Checks run in order, so with no base URL and token handling on but no callback, the
         * IllegalStateException about the URL is thrown first.
         */
        public NetworkConfig build() {
            // A null or empty base URL fails here instead of inside Retrofit.
            if (TextUtils.isEmpty(config.baseUrl)) {
                throw new IllegalStateException("the BASE_URL in class NetworkConfig had not been initialized");
            }
            // The proxy reports token errors through the callback, so token handling needs one.
            if ((config.needHandleTokenException || config.needHandleAccessTokenException) && config.tokenHandleCallback == null) {
                throw new NullPointerException("when you want to handle the exception causing by the token, you must call setTokenHandleCallback()");
            }
            return config;
        }
    }
}
