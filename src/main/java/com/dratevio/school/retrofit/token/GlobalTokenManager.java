/*
 * Keeps the current token and access token in static fields shared by the whole process; each
 * setter overwrites the value and each getter returns the last one stored.
 */
package com.dratevio.school.retrofit.token;

public class GlobalTokenManager {

    private static String TOKEN;
    private static String ACCESS_TOKEN;

    public synchronized static void updateToken(String token) {
        TOKEN = token;
    }

    public static String getToken() {
        return TOKEN;
    }

    public synchronized static void updateAccessToken(String accessToken) {
        ACCESS_TOKEN = accessToken;
    }

    public static String getAccessToken() {
        return ACCESS_TOKEN;
    }
}
