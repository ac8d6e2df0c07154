/*
 * Gson-mapped envelope carrying a status code, message and typed data payload; a response counts
 * as successful when its code equals either static success code.
 */
package com.dortaria.android.library.retrofit;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 全路数据返回的响应的基类
 *
 * @param <T> 数据响应类型
 */
@Keep
public class BaseResponse<T> implements Serializable {

    @Keep
    @SerializedName("code")
    public int code;

    @Keep
    @SerializedName("msg")
    public String msg;

    @Keep
    @SerializedName("data")
    public T data;

    /**
     * Stays 0 until RetrofitManager.init copies NetworkConfig.getSuccessCode() here, and the value
     * is shared by every BaseResponse.
     */
    @Keep
    public static int SUCCESS_CODE;

    @Keep
    public static int SUCCESS_NO_DATA_CODE = 10000;

    @Keep
    public boolean isSuccessful() {
        return code == SUCCESS_CODE || code == SUCCESS_NO_DATA_CODE;
    }
}
