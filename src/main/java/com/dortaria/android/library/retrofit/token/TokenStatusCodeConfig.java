/*
 * Mutable holder for the status codes that ResponseGsonResponseBodyConverter maps to token
 * exceptions, plus two message strings. Every code is 0 until its setter runs. Converters read the
 * codes through the getters on each conversion, so a change made after the factory is created
 * still applies to later responses.
 */
package com.dortaria.android.library.retrofit.token;

/**
 * @Description: token错误码配置
 */

public class TokenStatusCodeConfig {
    private int tokenOutOfDateCode;         // 刷新token无效
    private int accessTokenInvalidCode;     //　accessToken无效
    private int tokenInvalidCode;           // token无效
    private String accessTokenMessage;      // accessToken失效提示语
    private String outOfDateMessage;         // 刷新token失效提示语

    public void setAccessTokenInvalidCode(int accessTokenInvalidCode) {
        this.accessTokenInvalidCode = accessTokenInvalidCode;
    }

    public void setTokenInvalidCode(int tokenInvalidCode) {
        this.tokenInvalidCode = tokenInvalidCode;
    }

    public int getTokenInvalidCode() {
        return tokenInvalidCode;
    }

    public int getTokenOutOfDateCode() {
        return tokenOutOfDateCode;
    }

    /**
     * The two message strings are only stored here and returned by their getters.
     */
    public void setOutOfDateMessage(String outOfDateMessage) {
        this.outOfDateMessage = outOfDateMessage;
    }

    public void setAccessTokenMessage(String accessTokenMessage) {
        this.accessTokenMessage = accessTokenMessage;
    }

    public String getAccessTokenMessage() {
        return accessTokenMessage;
    }

    public int getAccessTokenInvalidCode() {
        return accessTokenInvalidCode;
    }

    public String getOutOfDateMessage() {
        return outOfDateMessage;
    }

    public void setTokenOutOfDateCode(int tokenOutOfDateCode) {
        this.tokenOutOfDateCode = tokenOutOfDateCode;
    }
}
