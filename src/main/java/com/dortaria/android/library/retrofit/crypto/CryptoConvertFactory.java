/*
 * Abstract Retrofit converter factory that decodes responses through a supplied
 * ResponseDecryptionConverter; subclasses pass the callbacks to the constructor. Request bodies
 * are never converted here, so Retrofit falls through to later factories for them.
 */
package com.dortaria.android.library.retrofit.crypto;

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

/**
 * 自定义加解密数据转换器工厂
 * 数据响应时根据回调实现解密，请求体不做转换
 */
public abstract class CryptoConvertFactory extends Converter.Factory {

	/**
	 * response结果数据解密回调接口
	 */
	private ResponseDecryptionConverter<?> responseDecryptionConverter;

	/**
	 * request参数加密回调接口
	 */
	private RequestEncryptionConverter<?> requestEncryptionConverter;

	private Gson gson = new Gson();

	public CryptoConvertFactory(RequestEncryptionConverter<?> requestEncryptionConverter, ResponseDecryptionConverter<?> responseDecryptionConverter){
		this.requestEncryptionConverter = requestEncryptionConverter;
		this.responseDecryptionConverter = responseDecryptionConverter;
	}

	@Nullable
	@Override
	public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
		// Returning null when no decryption callback exists lets Retrofit try the next registered
		// factory for this type.
		if(responseDecryptionConverter != null) {
			TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
			return new CryptoResponseBodyConverter<>(gson, adapter, responseDecryptionConverter);
		}
		return null;
	}

	@Nullable
	@Override
	public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
											   Annotation[] methodAnnotations, Retrofit retrofit) {
		// Always null, even when a RequestEncryptionConverter was supplied.
		return null;
	}
}
