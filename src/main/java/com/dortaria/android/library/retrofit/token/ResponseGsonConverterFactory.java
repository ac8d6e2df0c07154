/*
 * Retrofit converter factory that turns request bodies into JSON with Gson. It parses response
 * bodies with a converter that also checks token status codes. It never returns null, so once
 * registered it answers for every body type that earlier factories did not claim.
 */
package com.dortaria.android.library.retrofit.token;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * @Description: 自定义的一个json转化工厂类,专门用于处理返回的数据
 */

public final class ResponseGsonConverterFactory extends Converter.Factory {

    private final Gson gson;
    private TokenStatusCodeConfig statusCodeConfig;

    private ResponseGsonConverterFactory(TokenStatusCodeConfig config, Gson gson) {
        this.statusCodeConfig = config;
        this.gson = gson;
    }

    /**
     * Uses a default Gson. The same config object goes to every response converter, so later
     * changes to the config reach them too.
     */
    public static ResponseGsonConverterFactory create(TokenStatusCodeConfig config) {
        return createWithGson(config, new Gson());
    }

    private static ResponseGsonConverterFactory createWithGson(TokenStatusCodeConfig config, Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        return new ResponseGsonConverterFactory(config, gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // Each call builds a new converter for the requested type, sharing this factory's Gson and
        // config.
        return new ResponseGsonResponseBodyConverter<>(statusCodeConfig, gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        // Request conversion does not use the token config.
        return new ResponseGsonRequestBodyConverter<>(gson, adapter);
    }

}
