package com.dratevio.school.common.network

import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * A request to url with its own client (or the manager's), headers and result callbacks.
 */
open class NetworkTask<T : NetworkTask<T>>(
	val url: String,

	val okHttpClient: OkHttpClient?,

	val headers: Map<String, String>?,

	val onTaskFailure: ((T, Exception, Response) -> Unit)?,

	val onTaskSuccess: ((T, Response) -> Unit)?,

	var extraData: Any?
) {
	@Volatile
	var state = TaskState.None
}
