/*
 * Wraps the platform DownloadManager to fetch a file for a SimpleDownloadTask, skipping a URL that
 * is still queued or running and reusing an already saved file whose MD5 matches.
 * startDownloadTask records the task by URL, deletes any stale file at the destination, enqueues
 * the request, registers downloadCompleteReceiver and starts downloadObserver, which is built
 * around progressRunnable. progressRunnable turns byte counts into percentages posted as
 * ProgressEvent on EventBus. On completion the receiver checks the MD5, may launch the installer,
 * unregisters itself, stops progress observation and posts the task with its final status.
 */
package com.dratevio.school.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast
import com.dratevio.school.common.R
import com.dratevio.school.weex.event.ProgressEvent
import com.dratevio.school.weex.utils.MD5Util
import java.io.File
import org.greenrobot.eventbus.EventBus

const val DOWNLOAD_SAVE_NAME_SUFFIX_APK = ".apk"
const val MIME_TYPE_APPLICATION_APK = "application/vnd.android.package-archive"

internal class SimpleDownloadUtil(var context: Context) {

    /**
     * Keyed by download URL, so restarting a URL replaces its earlier entry and
     * getDownloadTaskByID can then find only the latest task for that URL.
     */
    private val downloadTasks = hashMapOf<String, SimpleDownloadTask>()

    private val downloadManager: DownloadManager =
        context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * -1 means nothing enqueued yet; each startDownloadTask overwrites it, so progress follows
     * only the most recently started download.
     */
    private var downloadId: Long = -1L

    /**
     * Last percentage posted; starting at -1 makes the first computed value, even 0, get posted,
     * and the final ProgressEvent reuses it.
     */
    private var downloadProgress: Int = -1

    private val progressRunnable = Runnable {
        if (downloadId.toInt() != -1) {
            //计算下载任务的当前进度，广播给接听器。
            val bytesAndStatus = getBytesAndStatus(downloadId)
            // Needs a known total size and a status read from a row (the default status is 0);
            // e.g. 512 of 2048 bytes gives 0.25 * 100 = 25.
            if (bytesAndStatus[1] >= 0 && bytesAndStatus[2] > 0) {
                val current = (bytesAndStatus[0] * 1.0f / bytesAndStatus[1] * 100).toInt()
                // Posting only on change keeps repeated polls of the same percentage from flooding
                // subscribers.
                if (current != downloadProgress) {
                    EventBus.getDefault().post(ProgressEvent(current))
                }
                downloadProgress = current
            }
        }
    }

    private val downloadObserver: DownloadChangeObserver =
        DownloadChangeObserver(
            progressRunnable
        )

    private val downloadCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // "extra_download_id" is the key of DownloadManager.EXTRA_DOWNLOAD_ID; a missing extra
            // yields 0, which matches no row below.
            val currentDownloadId = intent?.getLongExtra("extra_download_id", 0) ?: return
            val query = DownloadManager.Query().setFilterById(currentDownloadId)
            val cursor: Cursor = downloadManager.query(query)
            // An id DownloadManager no longer knows is ignored and the receiver stays registered.
            if (!cursor.moveToFirst()) {
                cursor.close()
                return
            }

            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            when (downloadStatus) {
                DownloadManager.STATUS_FAILED -> {
                    //失败
                    cursor.close()
                    // Null when the id is not in downloadTasks; the toast is then skipped and
                    // sendDownloadCompleteEvent posts nothing.
                    val downloadTask = getDownloadTaskByID(currentDownloadId)
                    val downloadFailedTips = downloadTask?.downloadFailedTips
                    if (downloadFailedTips != null) {
                        Toast.makeText(
                            context,
                            downloadFailedTips,
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                    // The receiver is dropped after the first completion it handles; the next
                    // startDownloadTask registers it again.
                    context?.unregisterReceiver(this)
                    unregisterDownloadProgressReceiver()
                    sendDownloadCompleteEvent(downloadTask, downloadStatus)
                }
                DownloadManager.STATUS_SUCCESSFUL -> {

                    // From Android N a content URI from DownloadManager is handed to the
                    // installer, since file URIs cannot be shared with other apps there; older
                    // versions use the local file URI.
                    val downloadFilePathUri =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            downloadManager.getUriForDownloadedFile(currentDownloadId)
                        } else {
                            Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                        }

                    // The plain file path is read separately because the MD5 check and deletion
                    // need a filesystem path, which a content URI lacks.
                    val uri =
                        Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)))
                    val downloadFilePath = uri?.path
                    cursor.close()
                    val downloadTask = getDownloadTaskByID(currentDownloadId)
                    // The check runs only with a known task, an md5Check and a path; a mismatch
                    // deletes the file, shows stop_install and reports STATUS_FAILED instead of
                    // success.
                    if (downloadTask != null
                        && downloadTask.md5Check != null
                        && !TextUtils.isEmpty(downloadFilePath)
                        && !verifyFile(
                            downloadTask.md5Check!!,
                            File(downloadFilePath)
                        )
                    ) {
                        FileUtils.deleteFile(File(downloadFilePath))
                        Toast.makeText(
                            context,
                            context?.getString(R.string.stop_install),
                            Toast.LENGTH_LONG
                        )
                            .show()
                        context?.unregisterReceiver(this)
                        unregisterDownloadProgressReceiver()
                        sendDownloadCompleteEvent(downloadTask, DownloadManager.STATUS_FAILED)
                        return
                    }
                    // The installer opens only when isAutoOpen is set and the suffix equals ".apk"
                    // ignoring case, e.g. ".APK" also matches.
                    if (downloadTask != null
                        && downloadTask.isAutoOpen
                        && DOWNLOAD_SAVE_NAME_SUFFIX_APK.equals(
                            downloadTask.downloadSaveNameSuffix,
                            true
                        )
                    ) {
                        onInstallApk(context, downloadFilePathUri)
                    }
                    //成功
                    context?.unregisterReceiver(this)
                    unregisterDownloadProgressReceiver()
                    sendDownloadCompleteEvent(downloadTask, downloadStatus)
                }
            }
        }
    }

    /**
     * Null when the URL was never started or its enqueue result was null.
     */
    private fun getDownloadTaskID(downloadUrl: String): Long? {
        return downloadTasks[downloadUrl]?.downloadId
    }

    fun getDownloadTaskStatusByUrl(downloadUrl: String): Int? {
        // Null either when the URL is unknown or when DownloadManager has no row for its id.
        return getDownloadTaskStatusByID(getDownloadTaskID(downloadUrl) ?: return null)
    }

    /**
     * 查询任务的状态
     * @param downloadId Long
     * @return Int?
     */
    private fun getDownloadTaskStatusByID(downloadId: Long): Int? {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        return if (cursor.moveToFirst()) {
            val downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            cursor.close()
            downloadStatus
        } else {
            cursor.close()
            null
        }
    }

    /**
     * 进行判断是否已有下载任务,若有则返回true
     * @param downloadUrl String
     * @return Boolean
     */
    private fun checkDownloadTaskHasExistsByUrl(downloadUrl: String): Boolean {
        // A URL never started counts as having no task.
        return checkDownloadTaskHasExistsByID(getDownloadTaskID(downloadUrl) ?: return false)
    }

    /**
     * 进行判断是否已有下载任务,若有则返回true
     * @param downloadId Long
     * @return Boolean
     */
    private fun checkDownloadTaskHasExistsByID(downloadId: Long): Boolean {
        // Finished states and a missing row all return false, so a URL whose download succeeded or
        // failed may be enqueued again.
        return when (getDownloadTaskStatusByID(downloadId)) {
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING -> true
            else -> false
        }
    }

    /**
     * Returns true after launching the installer on a verified file already at the save path; the
     * path must be built the same way as in startDownloadTask, the public directory from Q and the
     * app's external files directory below it.
     */
    private fun apkExistCheck(downloadTask: SimpleDownloadTask): Boolean {
        val downloadSaveDir = downloadTask.downloadSaveDir
        val downloadSaveName = downloadTask.downloadSaveName

        val downloadFilePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val dirPath =
                Environment.getExternalStoragePublicDirectory(downloadSaveDir).path
            "${dirPath}${File.separator}${downloadSaveName}"
        } else {
            val dirPath = context.getExternalFilesDir(downloadSaveDir)?.path
            "${dirPath}${File.separator}${downloadSaveName}"
        }
        // Without an md5Check an existing file is never reused.
        if (!TextUtils.isEmpty(downloadTask.md5Check)
            && verifyFile(
                downloadTask.md5Check!!,
                File(downloadFilePath)
            )
        ) {
            val uri = FileProvider7.getUriForFile(context, File(downloadFilePath))
            onInstallApk(context, uri)
            return true
        }
        // An unverified or absent file is deleted and false lets the caller download it anew.
        FileUtils.deleteFile(File(downloadFilePath))
        return false
    }

    /**
     * 进行下载
     */
    fun startDownloadTask(downloadTask: SimpleDownloadTask) {

        //判断是否已有下载任务 true:不运行新的下载线程
        //防止Android默认下载详情页面显示相同的下载任务,这个功能是否开启取决于调用者
        if (!downloadTask.isAllowDuplicate
            && checkDownloadTaskHasExistsByUrl(downloadTask.downloadUrl)
        ) {
            // A skipped duplicate posts no event and leaves the earlier task's receiver and
            // observer as they are.
            return
        }

        // This runs for every task, whatever its isAutoOpen or suffix, and may launch the
        // installer.
        if (apkExistCheck(downloadTask)) {
            return
        }

        // Stored before enqueue so the completion receiver and getDownloadTaskByID can find it
        // once downloadId is set below.
        downloadTasks[downloadTask.downloadUrl] = downloadTask
        //下载请求
        val downloadUrl = downloadTask.downloadUrl
        // A null downloadSaveName falls back to the current milliseconds plus the suffix, e.g.
        // "<millis>.apk", or just the millis when the suffix is null.
        val downloadSaveDir = downloadTask.downloadSaveDir
        //判断downloadSaveName是否为null
        val downloadSaveName =
            downloadTask.downloadSaveName ?: "${System.currentTimeMillis()}${downloadTask.downloadSaveNameSuffix
                ?: ""}"
        val uri = Uri.parse(downloadUrl)
        val request = DownloadManager.Request(uri)
        // Any file left at the destination is deleted first, so the completed file is the one this
        // request writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            FileUtils.deleteFile(
                File(
                    "${Environment.getExternalStoragePublicDirectory(downloadSaveDir).path}${File.separator}${downloadSaveName}"
                )
            )

            //设置保存的文件的名字
            request.setDestinationInExternalPublicDir(
                downloadSaveDir,
                downloadSaveName
            )
        } else {
            FileUtils.deleteFile(
                File(
                    "${context.getExternalFilesDir(downloadSaveDir)?.path}${File.separator}${downloadSaveName}"
                )
            )

            //设置保存的文件的名字
            request.setDestinationInExternalFilesDir(
                context, downloadSaveDir,
                downloadSaveName
            )
        }
        //设置通知栏可见
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        )
        // 设置通知栏标题描述
        request.setTitle(downloadTask.downloadTitle)
        request.setDescription(downloadTask.downloadDescription)
        // The MIME type is set to the APK type for every task, whatever its suffix.
        request.setMimeType(MIME_TYPE_APPLICATION_APK)
        //获得下载的ID
        downloadTask.downloadId = downloadManager.enqueue(request)
        //下载完成广播接收器
        context.registerReceiver(
            downloadCompleteReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        // Stored for progressRunnable; -1 turns its polling into a no-op.
        downloadId = downloadTask.downloadId ?: -1L
        downloadObserver.start()
    }

    /**
     * Linear scan over the tasks; tasks without an id are skipped and an unknown id yields null.
     */
    fun getDownloadTaskByID(downloadId: Long): SimpleDownloadTask? {
        downloadTasks.values.forEach {
            if (it.downloadId != null && it.downloadId == downloadId) {
                return it
            }
        }
        return null
    }

    /**
     * Returns null when no task matched and Unit once an event was posted.
     */
    fun sendDownloadCompleteEvent(downloadId: Long, downloadStatus: Int): Unit? {
        return sendDownloadCompleteEvent(getDownloadTaskByID(downloadId), downloadStatus)
    }

    fun sendDownloadCompleteEvent(
        downloadTask: SimpleDownloadTask?,
        downloadStatus: Int
    ): Unit? {
        downloadTask ?: return null
        // The status is written onto the task itself so EventBus subscribers read it from the
        // posted object.
        downloadTask.downloadStatus = downloadStatus
        EventBus.getDefault().post(downloadTask)
        return Unit
    }

    /**
     * 通过下载的id查找
     */
    private fun getBytesAndStatus(downloadId: Long): IntArray {
        // Defaults of -1 bytes, -1 total and status 0 survive any failed query or exception, and
        // progressRunnable's check rejects them.
        var bytesAndStatus = intArrayOf(-1, -1, 0)
        val query = DownloadManager.Query().setFilterById(downloadId)
        var cursor: Cursor? = null
        try {
            cursor = downloadManager.query(query)
            if (cursor != null && cursor.moveToFirst()) {
                //当前下载的字节数
                bytesAndStatus[0] =
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                //字节总数
                bytesAndStatus[1] =
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                //下载状态
                bytesAndStatus[2] =
                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            }
        } catch (e: Exception) {
        } finally {
            cursor?.close()
        }
        return bytesAndStatus
    }

    /**
     * Exceptions are swallowed, such as the IllegalArgumentException raised when the receiver is
     * not registered.
     */
    fun unregisterDownloadCompleteReceiver() {
        try {
            context.unregisterReceiver(downloadCompleteReceiver)
        } catch (ignored: Exception) {
        }
    }

    fun unregisterDownloadProgressReceiver() {
        // A last ProgressEvent with the final percentage and the true flag is posted before the
        // observer is closed.
        EventBus.getDefault().post(ProgressEvent(downloadProgress, true))
        downloadObserver.close()
    }

    fun onInstallApk(context: Context?, apkUri: Uri) {
        val installIntent = Intent(Intent.ACTION_VIEW)
        // Both branches set the same data and type; only N and later add the read grant for the
        // content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本在7.0以上是不能直接通过uri访问的
            //添加这一句表示对目标应用临时授权该Uri所代表的文件
            installIntent.setDataAndType(apkUri, MIME_TYPE_APPLICATION_APK)
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            installIntent.setDataAndType(apkUri, MIME_TYPE_APPLICATION_APK)
        }
        // NEW_TASK is required because the context may not be an Activity, such as the receiver's
        // context.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context?.startActivity(installIntent)
    }


    /**
     * Hands the URL to whatever app resolves ACTION_VIEW, outside DownloadManager, so no task,
     * event or receiver is involved.
     */
    fun openBrowserDownload(downloadApkUrl: String) {
        val broswerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadApkUrl))
        broswerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(broswerIntent)
    }

    /**
     * False for a missing path or a directory; otherwise an exact, case-sensitive match against
     * MD5Util's output.
     */
    fun verifyFile(md5: String, file: File): Boolean {
        if (!file.exists() || !file.isFile) {
            return false
        }
        return TextUtils.equals(MD5Util.getFileMD5String(file), md5)
    }

}
