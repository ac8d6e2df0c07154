/*
 * Plugs into Retrofit as a Gson converter factory. Each response converter parses the body and
 * turns the configured token status codes into exceptions, and each request converter gets Gson's
 * adapter for the parameter type. Every converter it creates shares the same config and Gson
 * instance.
 */
package com.dratevio.school.retrofit.token;

import com.dortaria.android.library.retrofit.token.ResponseGsonRequestBodyConverter;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class ResponseGsonConverterFactory extends Converter.Factory {

    private TokenStatusCodeConfig tokenStatusCodeConfig;
    private final Gson gson;

    /**
     * Uses a new default Gson, so no custom type adapters are registered.
     */
    public static ResponseGsonConverterFactory create(TokenStatusCodeConfig tokenStatusCodeConfig) {
        return create(tokenStatusCodeConfig, new Gson());
    }

    private static ResponseGsonConverterFactory create(TokenStatusCodeConfig tokenStatusCodeConfig, Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new ResponseGsonConverterFactory(tokenStatusCodeConfig, gson);
    }

    private ResponseGsonConverterFactory(TokenStatusCodeConfig tokenStatusCodeConfig, Gson gson) {
        this.tokenStatusCodeConfig = tokenStatusCodeConfig;
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations, Retrofit retrofit) {
        // Gson supplies an adapter for any type, so this never returns null and claims every
        // response type; Retrofit does not consult converter factories added after this one for
        // response bodies.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseGsonResponseBodyConverter<>(tokenStatusCodeConfig, gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new ResponseGsonRequestBodyConverter<>(gson, adapter);
    }
}
