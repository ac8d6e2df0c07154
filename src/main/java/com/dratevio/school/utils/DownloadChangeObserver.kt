/*
 * Runs the given runnable at once and then every second on one background thread until close shuts
 * the executor down, which stops the repeats. A start after close replaces the executor with a new
 * one.
 */
package com.dratevio.school.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class DownloadChangeObserver(private val progressRunnable: Runnable) {
    private var scheduledExecutorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    fun start() {
        if (scheduledExecutorService.isShutdown) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        }
        scheduledExecutorService.scheduleAtFixedRate(progressRunnable, 0, 1, TimeUnit.SECONDS)
    }

    fun close() {
        if (!scheduledExecutorService.isShutdown) {
            scheduledExecutorService.shutdown()
        }
    }
}
