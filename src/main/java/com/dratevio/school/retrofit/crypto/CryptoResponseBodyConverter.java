/*
 * Retrofit response converter that passes the whole response body to the supplied
 * ResponseDecryptionConverter and returns its result, letting any IOException propagate. Both
 * decrypting and parsing into T are left to that converter.
 */
package com.dratevio.school.retrofit.crypto;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

public class CryptoResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    private Gson gson;
    private TypeAdapter<T> adapter;
    private ResponseDecryptionConverter<T> responseDecryptionConverter;


    public CryptoResponseBodyConverter(Gson gson, TypeAdapter<T> adapter, ResponseDecryptionConverter<T> responseDecryptionConverter) {
        this.gson = gson;
        this.adapter = adapter;
        this.responseDecryptionConverter = responseDecryptionConverter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        return responseDecryptionConverter.decrypt(value);
    }
}
