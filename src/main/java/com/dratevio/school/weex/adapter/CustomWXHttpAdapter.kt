/*
 * Turns a Weex request into an OkHttp call queued on the client's threads, and reports each
 * outcome to the listener from that callback thread as a WXResponse, whether it is an HTTP answer
 * or an IO failure.
 */
package com.dratevio.school.weex.adapter

import com.taobao.weex.adapter.IWXHttpAdapter
import com.taobao.weex.common.WXRequest
import com.taobao.weex.common.WXResponse
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Fetches remote bundles and a page's requests with OkHttp; the answer goes to the engine's listener.
 */
class CustomWXHttpAdapter : IWXHttpAdapter {
    private val client = OkHttpClient()

    override fun sendRequest(request: WXRequest, listener: IWXHttpAdapter.OnHttpListener?) {
        val builder = Request.Builder().url(request.url)
        request.paramMap?.forEach { (k, v) -> builder.header(k, v) }
        val method = request.method?.uppercase() ?: "GET"
        // OkHttp rejects a body on GET and HEAD and requires one on methods such as POST, so other
        // methods send the request body as JSON, or an empty body when there is none.
        val body = if (method == "GET" || method == "HEAD") null
        else RequestBody.create(MediaType.parse("application/json"), request.body ?: "")
        builder.method(method, body)
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Status "-1" marks a failure before any HTTP answer.
                listener?.onHttpFinish(WXResponse().apply { statusCode = "-1"; errorMsg = e.message })
            }

            override fun onResponse(call: Call, response: Response) {
                listener?.onHttpFinish(WXResponse().apply {
                    statusCode = response.code().toString()
                    originalData = response.body()?.bytes()
                })
            }
        })
    }
}
