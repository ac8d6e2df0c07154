package com.dratevio.school.retrofit.token.exception;

/**
 * The server answered with the configured access token invalid code. Unchecked, so it passes out of
 * Converter.convert to TokenProxyHandler's retryWhen.
 */
public class AccessTokenInvalidException extends RuntimeException {

    public AccessTokenInvalidException(int code) {
        super("access token invalid: " + code);
    }
}
