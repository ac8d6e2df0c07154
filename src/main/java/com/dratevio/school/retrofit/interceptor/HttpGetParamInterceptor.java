/*
 * OkHttp interceptor that appends a fixed set of query parameters to every request URL before
 * passing the request on. The set can be filled only through Builder, which owns a single
 * interceptor instance and returns that same instance from build.
 */
package com.dratevio.school.retrofit.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpGetParamInterceptor implements Interceptor {

    private HashMap<String, String> params = new HashMap<>();

    private HttpGetParamInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // if don't have global query's parameters
        if (params.isEmpty()) {
            // With no parameters, the request is forwarded unchanged and no URL is rebuilt.
            return chain.proceed(chain.request());
        }
        Request originalRequest = chain.request();
        Request request;
        HttpUrl httpUrl = originalRequest.url();
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // addQueryParameter appends, so a name already present in the URL ends up with two
            // values; HashMap iteration order sets the order of the appended pairs.
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        HttpUrl newUrl = builder.build();
        request = originalRequest.newBuilder()
                .url(newUrl)
                .build();

        return chain.proceed(request);
    }

    public static class Builder {
        HttpGetParamInterceptor httpGetParamInterceptor = new HttpGetParamInterceptor();

        /**
         * add the global parameter
         */
        public Builder addParam(String name, String value) {
            // A null or empty name or value is dropped without notice; a repeated name replaces
            // the earlier value.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                httpGetParamInterceptor.params.put(name, value);
            }
            return this;
        }

        public HttpGetParamInterceptor build() {
            return httpGetParamInterceptor;
        }
    }
}
