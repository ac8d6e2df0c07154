/*
 * Retrofit converter factory that, when given a response decryption converter, builds a Gson
 * adapter for each requested response type and wraps it, with that converter, in a
 * CryptoResponseBodyConverter. Without one it returns null, so Retrofit asks the next registered
 * factory. It never supplies request body converters.
 */
package com.dratevio.school.retrofit.crypto;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.annotation.Nullable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public abstract class CryptoConvertFactory extends Converter.Factory {

    private RequestEncryptionConverter<?> requestEncryptionConverter;
    private ResponseDecryptionConverter<?> responseDecryptionConverter;
    private Gson gson;

    public CryptoConvertFactory(RequestEncryptionConverter<?> requestEncryptionConverter,
                                ResponseDecryptionConverter<?> responseDecryptionConverter) {
        // One Gson instance per factory, shared by every response converter this factory creates.
        this.gson = new Gson();
        this.requestEncryptionConverter = requestEncryptionConverter;
        this.responseDecryptionConverter = responseDecryptionConverter;
    }

    @Nullable
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null below is Retrofit's signal to try later factories.
        if (responseDecryptionConverter != null) {
            // TypeToken.get keeps generic details of the declared type, so a List of some class
            // gets a list adapter.
            TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
            return new CryptoResponseBodyConverter<>(gson, adapter, responseDecryptionConverter);
        }
        return null;
    }

    @Nullable
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Always null, so request bodies fall through to another registered factory.
        return null;
    }

}
