/*
 * Callback that turns a request value into the encrypted RequestBody.
 */
package com.dortaria.android.library.retrofit.crypto;

import java.io.IOException;

import okhttp3.RequestBody;

/**
 * request参数的加密回调接口
 */
public interface RequestEncryptionConverter<T> {
	RequestBody encrypt(T body) throws IOException;
}
