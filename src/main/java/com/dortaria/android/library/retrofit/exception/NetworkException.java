/*
 * Unchecked exception that carries a message; NetworkStateListenerInterceptor uses it as the cause
 * of its network-failure IOExceptions.
 */
package com.dortaria.android.library.retrofit.exception;

/**
 * @Description: 网络访问失败
 */

public class NetworkException extends RuntimeException {
    public NetworkException(String message) {
        super(message);
    }
}
