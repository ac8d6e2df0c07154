/*
 * Adds a fixed set of query parameters to the URL of every request that passes through the OkHttp
 * chain, whatever its HTTP method. An interceptor can only be made through Builder. build returns
 * the same instance the Builder keeps filling, so addParam calls made after build still change
 * that interceptor.
 */
package com.dortaria.android.library.retrofit.interceptor;

import androidx.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * @Description: GET请求参数自动添加的拦截器。
 */

public class HttpGetParamInterceptor implements Interceptor {
    /**
     * Order is not kept, so parameters are appended in HashMap order. A key already in the URL
     * gets a second value and is not replaced.
     */
    private HashMap<String, String> queryParams = new HashMap<>();

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (!queryParams.isEmpty()) {
            Request originalRequest = chain.request();
            HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();
            for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            Request request = originalRequest.newBuilder().url(urlBuilder.build()).build();
            return chain.proceed(request);
        } else {
            return chain.proceed(chain.request());
        }
    }

    private HttpGetParamInterceptor() {

    }

    public static class Builder {
        HttpGetParamInterceptor interceptor = new HttpGetParamInterceptor();

        public Builder addParam(String key, String value) {
            // A null or empty key or value is dropped. A repeated key overwrites the earlier
            // value.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                interceptor.queryParams.put(key, value);
            }
            return this;
        }

        public HttpGetParamInterceptor build() {
            return interceptor;
        }
    }

}
