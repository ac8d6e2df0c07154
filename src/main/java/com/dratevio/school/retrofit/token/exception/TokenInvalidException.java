package com.dratevio.school.retrofit.token.exception;

/**
 * The server answered with the configured token invalid code. Unchecked, so it passes out of
 * Converter.convert to TokenProxyHandler's retryWhen.
 */
public class TokenInvalidException extends RuntimeException {

    public TokenInvalidException(int code) {
        super("token invalid: " + code);
    }
}
