/*
 * Downloads a URL into the file named by saveDirPath and saveFileName. updateProgress keeps the
 * latest progress and notifies the listener, and getOutputStream opens one append-mode stream that
 * is reused until closeOutputStream releases it.
 */
package com.dratevio.school.common.network

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream

import okhttp3.OkHttpClient
import okhttp3.Response

open class DownloadTask(
	url: String,

	var saveDirPath: String,

	var saveFileName: String,

	okHttpClient: OkHttpClient? = null,

	var onDownloadProgressUpdate: ((DownloadTask, NetworkTaskProgress) -> Unit)? = null,

	onTaskFailure: ((DownloadTask, Exception, Response) -> Unit)? = null,

	onTaskSuccess: ((DownloadTask, Response) -> Unit)? = null,

	extraData: Any? = null
) : NetworkTask<DownloadTask>(url, okHttpClient, null, onTaskFailure, onTaskSuccess, extraData) {

	/**
	 * Same as the primary constructor, but with no client and no extra data.
	 */
	constructor(url: String, savePath: String, filename: String, onProgress: ((DownloadTask, NetworkTaskProgress) -> Unit)?,
				onFailure: ((DownloadTask, Exception, Response) -> Unit)?, onSuccess: ((DownloadTask, Response) -> Unit)?)
			: this(url, savePath, filename, null, onProgress, onFailure, onSuccess)

	var currentProgress: NetworkTaskProgress? = null

	private var outputStream: OutputStream? = null

	fun updateProgress(contentLength: Long, progress: Long): NetworkTaskProgress {
		val p = NetworkTaskProgress(contentLength, progress)
		currentProgress = p
		onDownloadProgressUpdate?.invoke(this, p)
		return p
	}

	/** Opens the save file for appending on first use and reuses the stream afterwards. */
	@Throws(FileNotFoundException::class)
	fun getOutputStream(): OutputStream {
		// Append mode keeps the bytes already in the file, so new writes land after them.
		return outputStream ?: FileOutputStream(saveFile, true).also { outputStream = it }
	}

	fun closeOutputStream() {

		// runCatching swallows any error from close, so this call never throws.
		runCatching {
			outputStream?.close()
			outputStream = null
		}
	}

	/**
	 * Rebuilt on each read, so changing the directory or name does not move an already open
	 * stream.
	 */
	val saveFile get() = File(saveDirPath, saveFileName)
}
