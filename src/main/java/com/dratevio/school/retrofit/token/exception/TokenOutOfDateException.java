package com.dratevio.school.retrofit.token.exception;

/**
 * The server answered with the configured token out of date code. Unchecked, so it passes out of
 * Converter.convert to TokenProxyHandler's retryWhen.
 */
public class TokenOutOfDateException extends RuntimeException {

    public TokenOutOfDateException(int code) {
        super("token out of date: " + code);
    }
}
