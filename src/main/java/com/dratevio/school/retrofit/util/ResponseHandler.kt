package com.dratevio.school.retrofit.util

import com.dratevio.school.retrofit.base.BaseResponse

/**
 * Unwraps server answers in Rx `map` steps: a response that is not successful becomes an error
 * carrying the server's msg.
 */
object ResponseHandler {

    /** The data of a successful response. */
    fun <T> handleResponse(response: BaseResponse<T>): T = handleBaseResponse(response).data

    /** The successful response itself. */
    fun <R : BaseResponse<*>> handleBaseResponse(response: R): R {
        if (!response.isSuccessful) throw Exception(response.msg)
        return response
    }
}
