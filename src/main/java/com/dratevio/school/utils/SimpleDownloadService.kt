/*
 * Started service that reads a SimpleDownloadTask from each start intent and passes it to one
 * SimpleDownloadUtil, created on the first task and reused for later ones; onDestroy unregisters
 * that helper's download-complete receiver.
 */
package com.dratevio.school.utils

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Hands each SimpleDownloadTask to SimpleDownloadUtil, which stays alive with the service.
 */
class SimpleDownloadService : Service() {

    private var downloadUtil: SimpleDownloadUtil? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without a task extra does nothing, and START_NOT_STICKY keeps the system from
        // recreating the service to redeliver tasks after killing it.
        val task = intent?.getSerializableExtra(KEY_TASK) as? SimpleDownloadTask ?: return START_NOT_STICKY
        val util = downloadUtil ?: SimpleDownloadUtil(this).also { downloadUtil = it }
        util.startDownloadTask(task)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        downloadUtil?.unregisterDownloadCompleteReceiver()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val KEY_TASK = "download_task"

        fun startService(context: Context, task: SimpleDownloadTask) {
            context.startService(Intent(context, SimpleDownloadService::class.java).putExtra(KEY_TASK, task))
        }
    }
}
