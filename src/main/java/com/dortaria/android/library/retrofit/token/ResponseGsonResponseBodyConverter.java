/*
 * Parses a response body with Gson. When the result is a BaseResponse whose code matches a
 * configured token code, it throws the matching exception instead of returning the object. Results
 * of other types pass through unchanged. The exception types are the ones TokenProxyHandler's
 * retry logic checks for.
 */
package com.dortaria.android.library.retrofit.token;

import androidx.annotation.NonNull;

import com.dortaria.android.library.retrofit.BaseResponse;
import com.dratevio.school.retrofit.token.exception.AccessTokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenOutOfDateException;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * @Description: 将json转化为gson对象，这里是用于拦截返回的响应,包括异常和数据
 */

final class ResponseGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private final Gson gson;
    private final TypeAdapter<T> typeAdapter;
    private TokenStatusCodeConfig statusCodeConfig;

    ResponseGsonResponseBodyConverter(TokenStatusCodeConfig config, Gson gson, TypeAdapter<T> typeAdapter) {
        this.statusCodeConfig = config;
        this.gson = gson;
        this.typeAdapter = typeAdapter;
    }

    @Override
    public T convert(@NonNull ResponseBody value) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            T result = typeAdapter.read(jsonReader);
            if (result instanceof BaseResponse) {
                BaseResponse response = (BaseResponse) result;
                // Codes are checked in this order, so if two configured codes are equal, the
                // earlier branch wins. Unset codes stay 0, so with accessTokenInvalidCode unset, a
                // response code of 0 raises AccessTokenInvalidException.
                if (response.code == statusCodeConfig.getAccessTokenInvalidCode()) {
                    throw new AccessTokenInvalidException(response.code);
                } else if (response.code == statusCodeConfig.getTokenOutOfDateCode()) {
                    throw new TokenOutOfDateException(response.code);
                } else if (response.code == statusCodeConfig.getTokenInvalidCode()) {
                    throw new TokenInvalidException(response.code);
                }
            }
            return result;
        } finally {
            // The body is closed even when parsing fails or a token exception is thrown.
            value.close();
        }
    }

}
