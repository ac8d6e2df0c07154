package com.dratevio.school.common.network

/**
 * Bytes done of contentLength; percentage is 0 while the length is unknown.
 */
class NetworkTaskProgress(val contentLength: Long, val progress: Long) {

	val percentage: Int
		get() = if (contentLength > 0) (progress * 100 / contentLength).toInt() else 0

	/** 进度文字，例如 "42%" */
	val permissionToString: String
		get() = "$percentage%"
}
