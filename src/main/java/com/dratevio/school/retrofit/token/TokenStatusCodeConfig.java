/*
 * Plain mutable holder for the server status codes that mark token errors and for the names of the
 * parameters that carry the token and the access token.
 */
package com.dratevio.school.retrofit.token;

public class TokenStatusCodeConfig {

    /**
     * ResponseGsonResponseBodyConverter compares a BaseResponse code against these three values;
     * any that is never set stays 0.
     */
    private int tokenOutOfDateCode;
    private int tokenInvalidCode;
    private int accessTokenInvalidCode;
    /**
     * Null until set; this class only stores and returns the name.
     */
    private String globalTokenParameterName;

    /**
     * @param tokenOutOfDateCode the code is define by your server.
     */
    public void setTokenOutOfDateCode(int tokenOutOfDateCode) {
        this.tokenOutOfDateCode = tokenOutOfDateCode;
    }

    /**
     * @param tokenInvalidCode   the code is define by your server.
     */
    public void setTokenInvalidCode(int tokenInvalidCode) {
        this.tokenInvalidCode = tokenInvalidCode;
    }

    public void setGlobalTokenParameterName(String globalTokenParameterName) {
        this.globalTokenParameterName = globalTokenParameterName;
    }

    public void setAccessTokenInvalidCode(int accessTokenInvalidCode) {
        this.accessTokenInvalidCode = accessTokenInvalidCode;
    }

    public int getTokenOutOfDateCode() {
        return tokenOutOfDateCode;
    }

    public int getTokenInvalidCode() {
        return tokenInvalidCode;
    }

    public String getGlobalTokenParameterName() {
        return globalTokenParameterName;
    }

    public int getAccessTokenInvalidCode() {
        return accessTokenInvalidCode;
    }

    /**
     * Like the token parameter name, null until its setter is called.
     */
    private String globalAccessTokenParameterName;

    public void setGlobalAccessTokenParameterName(String globalAccessTokenParameterName) {
        this.globalAccessTokenParameterName = globalAccessTokenParameterName;
    }

    public String getGlobalAccessTokenParameterName() {
        return globalAccessTokenParameterName;
    }
}
