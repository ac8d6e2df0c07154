package com.dortaria.android.library.retrofit.crypto;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * response的解密回调接口
 */
public interface ResponseDecryptionConverter<T> {

	/**
	 * 数据结果转换
	 * @param body
	 * @throws IOException
	 */
	T decrypt(ResponseBody body) throws IOException;
}
