/*
 * Adapts a RequestEncryptionConverter to Retrofit's Converter interface, turning each outgoing
 * value into a RequestBody by delegating to encrypt.
 */
package com.dortaria.android.library.retrofit.crypto;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

/**
 * {@link RequestBody}的加密转换器
 */
public class CryptoRequestBodyConverter<T> implements Converter<T, RequestBody> {

	private RequestEncryptionConverter<T> requestEncryptionConverter;

	/**
	 * json数据转载器
	 */
	private Gson gson;
	private TypeAdapter<T> typeAdapter;

	private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

	public CryptoRequestBodyConverter(Gson gson, TypeAdapter<T> typeAdapter, RequestEncryptionConverter<T> encryptionConverter) {
		this.gson = gson;
		this.typeAdapter = typeAdapter;
		this.requestEncryptionConverter = encryptionConverter;
	}

	@Override
	public RequestBody convert(@NonNull T value) throws IOException {
		// The callback builds the whole body, including its media type; any IOException it throws
		// propagates to the Retrofit call.
		return requestEncryptionConverter.encrypt(value);
	}
}
