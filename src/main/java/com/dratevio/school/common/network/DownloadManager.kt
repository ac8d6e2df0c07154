/*
 * Downloads each DownloadTask's url over OkHttp and streams the body into the task's save file,
 * reporting progress and the outcome through the task's state and callbacks. download records each
 * call in a shared list, and both callbacks remove it before reporting, so releaseManagerData
 * cancels only calls still in flight. The callbacks run on OkHttp's threads, which is why the list
 * is locked.
 */
package com.dratevio.school.common.network

import android.app.Activity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Runs DownloadTasks on OkHttp, writing the body into the task's save file with progress.
 * releaseManagerData cancels what is still running.
 */
class DownloadManager(activity: Activity) {

	private val activityRef = WeakReference(activity)

	/**
	 * Calls in flight paired with their tasks; read and written from the caller's and OkHttp's
	 * threads, always under its own lock.
	 */
	private val calls = mutableListOf<Pair<Call, DownloadTask>>()

	fun download(task: DownloadTask) {
		val builder = Request.Builder().url(task.url)
		task.headers?.forEach { (k, v) -> builder.addHeader(k, v) }
		val request = builder.build()
		// A task's own client wins; otherwise the shared client from the companion is used.
		val call = (task.okHttpClient ?: client).newCall(request)
		synchronized(calls) { calls.add(call to task) }
		task.state = TaskState.Running
		call.enqueue(object : Callback {
			override fun onFailure(call: Call, e: IOException) {
				finish(call)
				// A call cancelled by releaseManagerData ends as Cancel, and any other failure
				// ends as Failure.
				task.state = if (call.isCanceled) TaskState.Cancel else TaskState.Failure
				task.closeOutputStream()
				// The failure callback takes a Response, so one is built with code 0 and the
				// exception's message.
				task.onTaskFailure?.invoke(task, e, Response.Builder().request(request)
						.protocol(Protocol.HTTP_1_1).code(0).message(e.message ?: "").build())
			}

			override fun onResponse(call: Call, response: Response) {
				try {
					if (!response.isSuccessful) throw IOException("HTTP " + response.code())
					val body = response.body() ?: throw IOException("empty body")
					File(task.saveDirPath).mkdirs()
					// An older file at the save path is removed before writing starts.
					task.saveFile.delete()
					val length = body.contentLength()
					val out = task.getOutputStream()
					val buffer = ByteArray(8192)
					var done = 0L
					body.byteStream().use { input ->
						while (true) {
							val n = input.read(buffer)
							if (n < 0) break
							out.write(buffer, 0, n)
							done += n
							task.updateProgress(length, done)
						}
					}
					task.closeOutputStream()
					finish(call)
					task.state = TaskState.Success
					task.onTaskSuccess?.invoke(task, response)
				} catch (e: Exception) {
					task.closeOutputStream()
					finish(call)
					task.state = if (call.isCanceled) TaskState.Cancel else TaskState.Failure
					task.onTaskFailure?.invoke(task, e, response)
				} finally {
					// Closes the body whichever branch ran.
					response.body()?.close()
				}
			}
		})
	}

	private fun finish(call: Call) {
		synchronized(calls) { calls.removeAll { it.first == call } }
	}

	/** 取消进行中的下载并释放 */
	fun releaseManagerData() {
		synchronized(calls) {
			calls.forEach { it.first.cancel() }
			calls.clear()
		}
		activityRef.clear()
	}

	companion object {
		private val client by lazy { OkHttpClient() }
	}
}
