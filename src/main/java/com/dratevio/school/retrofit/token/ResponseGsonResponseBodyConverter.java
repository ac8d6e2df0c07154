/*
 * Parses a response body with Gson and, when the result is a BaseResponse, compares its code with
 * the configured token codes, throwing the matching exception instead of returning the object.
 */
package com.dratevio.school.retrofit.token;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.dratevio.school.retrofit.base.BaseResponse;
import com.dratevio.school.retrofit.token.exception.AccessTokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenInvalidException;
import com.dratevio.school.retrofit.token.exception.TokenOutOfDateException;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class ResponseGsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

    private final Gson gson;
    private final TypeAdapter<T> adapter;
    private TokenStatusCodeConfig tokenStatusCodeConfig;

    ResponseGsonResponseBodyConverter(TokenStatusCodeConfig tokenStatusCodeConfig, Gson gson, TypeAdapter<T> adapter) {
        this.tokenStatusCodeConfig = tokenStatusCodeConfig;
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {

        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        try {
            // The whole body is parsed before any check, so a malformed body fails here with
            // Gson's error rather than a token exception.
            T result = adapter.read(jsonReader);
            if (result instanceof BaseResponse) {
                BaseResponse response = (BaseResponse) result;
                // Checks run in this order, so if two configured codes are equal the access-token
                // exception wins; codes never set in the config are 0 and match a response code of
                // 0.
                if (response.code == tokenStatusCodeConfig.getAccessTokenInvalidCode()) {
                    throw new AccessTokenInvalidException(response.code);
                } else if (response.code == tokenStatusCodeConfig.getTokenInvalidCode()) {
                    throw new TokenInvalidException(response.code);
                } else if (response.code == tokenStatusCodeConfig.getTokenOutOfDateCode()) {
                    throw new TokenOutOfDateException(response.code);
                }
            }
            return result;
        } finally {
            // In finally so the body is released whether parsing succeeds, fails or a token
            // exception is thrown.
            value.close();
        }
    }
}
