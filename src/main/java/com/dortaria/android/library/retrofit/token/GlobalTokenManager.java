/*
 * Static holder for the current access and refresh tokens, shared across the process. Writes are
 * synchronized on the class, and reads are plain field reads.
 */
package com.dortaria.android.library.retrofit.token;

/**
 * @Description: token统一管理类
 */

public class GlobalTokenManager {
    private static String refreshToken;
    private static String accessToken;

    public static synchronized void setRefreshToken(String refreshToken) {
        GlobalTokenManager.refreshToken = refreshToken;
    }

    public static synchronized void setAccessToken(String accessToken) {
        GlobalTokenManager.accessToken = accessToken;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }
}
