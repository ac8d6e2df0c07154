/*
 * Unchecked exception carrying a network error message as its text.
 */
package com.dratevio.school.retrofit.exception;

/**
 * @Description 网络异常
 */
public class NetworkException extends RuntimeException {

    public NetworkException(String errorText) {
        super(errorText);
    }
}
