/*
 * Checks that ResponseHandler turns a response with a non-zero code into an error carrying the
 * server's msg, and for code 0 hands back the data (handleResponse) or the response itself
 * (handleBaseResponse).
 */
package com.dratevio.school.retrofit.util

import com.dratevio.school.common.token.api.result.AccessTokenResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class ResponseHandlerTest {

    @Test
    fun failedAnswerBecomesAnErrorWithTheServerMessage() {
        val failed = AccessTokenResponse().apply { code = 40003; msg = "appid 或 appsecret 错误" }
        assertEquals("appid 或 appsecret 错误", runCatching { ResponseHandler.handleResponse(failed) }.exceptionOrNull()?.message)

        val ok = AccessTokenResponse().apply { code = 0; data = AccessTokenResponse.DataBean().apply { access_token = "at1" } }
        assertEquals("at1", ResponseHandler.handleResponse(ok).access_token)
        assertEquals(ok, ResponseHandler.handleBaseResponse(ok))
    }
}
