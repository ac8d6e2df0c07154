/*
 * Contract for reading a response body and decrypting it into T.
 */
package com.dratevio.school.retrofit.crypto;

import java.io.IOException;

import okhttp3.ResponseBody;

public interface ResponseDecryptionConverter<T> {
    T decrypt(ResponseBody responseBody) throws IOException;
}
