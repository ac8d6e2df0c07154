/*
 * Contract for turning a value into an encrypted request body.
 */
package com.dratevio.school.retrofit.crypto;

import java.io.IOException;

import okhttp3.RequestBody;

public interface RequestEncryptionConverter<T> {
    RequestBody encrypt(T encryptData) throws IOException;
}
