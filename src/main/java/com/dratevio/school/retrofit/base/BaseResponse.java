package com.dratevio.school.retrofit.base;

/**
 * 全路数据返回的响应的基类: the library's BaseResponse (code, msg, data, SUCCESS_CODE,
 * isSuccessful) under the package the app's services import.
 *
 * @param <T> 数据响应类型
 */
public class BaseResponse<T> extends com.dortaria.android.library.retrofit.BaseResponse<T> {
}
