/*
 * Adapts a ResponseDecryptionConverter to Retrofit's Converter interface, producing each result by
 * delegating to decrypt.
 */
package com.dortaria.android.library.retrofit.crypto;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

/**
 * {@link ResponseBody}的解密转换器
 */
public class CryptoResponseBodyConverter<T> implements Converter<ResponseBody, T> {

	private ResponseDecryptionConverter<T> responseDecryptionConverter;

	/**
	 * json数据转载器
	 */
	private Gson gson;
	private TypeAdapter<T> typeAdapter;

	public CryptoResponseBodyConverter(Gson gson, TypeAdapter<T> typeAdapter, ResponseDecryptionConverter<T> encryptionConverter) {
		this.gson = gson;
		this.typeAdapter = typeAdapter;
		this.responseDecryptionConverter = encryptionConverter;
	}

	@Override
	public T convert(@NonNull ResponseBody value) throws IOException {
		// The callback gets the raw ResponseBody and must produce the final typed value itself.
		return responseDecryptionConverter.decrypt(value);
	}
}
