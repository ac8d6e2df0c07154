/*
 * Builder collects name-value pairs into one interceptor's map and build returns it; intercept
 * copies each outgoing request, writes every pair onto the copy and passes it down the chain.
 */
package com.dratevio.school.retrofit.interceptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the same fixed headers on every request, replacing a header of the same name.
 */
public class HttpHeaderInterceptor implements Interceptor {

    /**
     * A HashMap, so headers are written in no fixed order and a name added twice keeps its last
     * value.
     */
    private HashMap<String, String> headers = new HashMap<>();

    /**
     * Private, so callers get instances through Builder.
     */
    private HttpHeaderInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return chain.proceed(builder.build());
    }

    public static class Builder {
        HttpHeaderInterceptor httpHeaderInterceptor = new HttpHeaderInterceptor();

        /**
         * add the global header
         */
        public Builder addHeader(String name, String value) {
            httpHeaderInterceptor.headers.put(name, value);
            return this;
        }

        public HttpHeaderInterceptor build() {
            return httpHeaderInterceptor;
        }
    }
}
