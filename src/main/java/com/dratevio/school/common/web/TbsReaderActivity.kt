/*
 * Shows a document whose URL arrives as the "path" extra. After the storage permission is granted,
 * it reuses a copy in the public Downloads directory named from the URL's MD5. Otherwise it
 * downloads the file there and updates a progress bar while doing so. The local file then opens in
 * an embedded TbsReaderView when preOpen accepts its type. If not, it goes to another app through
 * an ACTION_VIEW intent and this activity finishes. officeUrl is kept in instance state and
 * restored in onCreate before super.onCreate.
 */
package com.dratevio.school.common.web

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.widget.FrameLayout
import com.daimajia.numberprogressbar.NumberProgressBar
import com.dratevio.school.base.BaseActivity
import com.dratevio.school.common.R
import com.dratevio.school.common.network.DownloadManager
import com.dratevio.school.common.network.DownloadTask
import com.dratevio.school.utils.FileProvider7
import com.dratevio.school.utils.StatusBarUtils
import com.dratevio.school.weex.utils.FileUtil
import com.dratevio.school.weex.utils.MD5Util
import com.tencent.smtt.sdk.TbsReaderView
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber
import java.io.File
import java.util.Locale

class TbsReaderActivity : BaseActivity() {
    var tbsReaderView: TbsReaderView? = null
    var mFrameContainer: FrameLayout? = null
    var progressBar: NumberProgressBar? = null
    override fun getLayoutResId(): Int {
        return R.layout.activity_tb_viewer
    }

    /**
     * A null or empty value makes downLoadFile finish the activity at once.
     */
    private var officeUrl: String? = null

    override fun initIntentData() {
        officeUrl = intent.getStringExtra("path")
    }

    override fun initView() {
        StatusBarUtils.setColor(this, Color.WHITE)
        StatusBarUtils.setStatusBarBlackColor(this, true)
        progressBar = findViewById(R.id.number_progress_bar)
        tbsReaderView = TbsReaderView(this, null)
        mFrameContainer = findViewById(R.id.li_root)
        if (mFrameContainer != null) {
            mFrameContainer?.addView(tbsReaderView)
        }
        // downLoadFile runs only after the storage permission group is granted.
        AndPermission.with(this).runtime().permission(Permission.Group.STORAGE).onGranted {
            downLoadFile()
        }.start()
    }

    private fun downLoadFile() {
        if (TextUtils.isEmpty(officeUrl)) {
            finish()
            return
        }
        // The file name is the URL's MD5 plus the text after its last dot, so the same URL reuses
        // one file. For example, ".../report.pdf" becomes "<md5>.pdf". A last path segment with no
        // dot makes that whole segment the extension.
        val name = MD5Util.getMd5String(officeUrl) + "." + officeUrl?.substringAfterLast("/")?.substringAfterLast(".")
        val directory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val file = directory.absolutePath + File.separator + name
        val localFile = File(file)
        // A file with this name is opened as is. Otherwise the file is downloaded to this same
        // path.
        if (localFile.exists()) {
            handleOfficeFile(file)
        } else {
            // After the isEmpty check this cannot be null; the elvis only narrows the type.
            val url = officeUrl ?: return
            DownloadManager(this).download(DownloadTask(
                url = url,
                saveDirPath = directory.absolutePath,
                saveFileName = name,
                onDownloadProgressUpdate = { _, progress ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // This runs in a Dispatchers.Main coroutine because views may only be
                        // changed on the main thread.
                        progressBar?.progress = progress.percentage
                    }
                },
                onTaskFailure = { task, exception, response ->
                    task.saveFile.delete()
                    Timber.e(exception)
                    GlobalScope.launch(Dispatchers.Main) {
                        // The partial file is deleted before this, so the exists() check later
                        // cannot open a broken download.
                        finish()
                    }
                },
                onTaskSuccess = { task, response ->
                    GlobalScope.launch(Dispatchers.Main) {
                        progressBar?.progress = 100
                        // This opens the path the task actually saved to.
                        val absolutePath = task.saveFile.absolutePath
                        handleOfficeFile(absolutePath)
                    }
                }
            ))
        }
    }

    fun handleOfficeFile(file: String?) {
        // A null reader view counts as false and sends the file to an external app.
        val bool = tbsReaderView?.preOpen(FileUtil.getFileType(file.orEmpty()), false) ?: false
        if (bool) {
            val bundle = Bundle()
            bundle.putString("filePath", file)
            // The temp folder sits under the app's private cache directory.
            bundle.putString("tempPath", cacheDir.absoluteFile.toString() + "/TbsReaderTemp")
            tbsReaderView?.openFile(bundle)
        } else {
            // Both callers in this class pass a non-null path, so file!! holds there.
            handleThreeAppOpen(file!!)
            finish()
        }
        // The progress bar is removed in both branches once a local file exists.
        mFrameContainer?.removeView(progressBar)
    }

    private fun handleThreeAppOpen(filePath: String) {
        var intent: Intent
        val uriFromFile = FileProvider7.getUriForFile(this, File(filePath))
        intent = Intent(Intent.ACTION_VIEW)
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // NEW_TASK and the read grant let the receiving app open the content Uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // For an extension with no type, no intent is started, and the Uri built above goes
        // unused.
        val actionType: String = getActionType(filePath) ?: return
        intent.setDataAndType(uriFromFile, actionType)
        startActivity(intent)
    }

    override fun onBackPressed() {
        // The reader is stopped and detached before the normal back handling finishes the
        // activity.
        tbsReaderView?.onStop()
        mFrameContainer?.removeView(tbsReaderView)
        super.onBackPressed()
    }

    /**
     * This pairs with onCreate, which reads the same key before super.onCreate runs.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("officeUrl",officeUrl)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (null != savedInstanceState){
            officeUrl=savedInstanceState.getString("officeUrl")
        }
        super.onCreate(savedInstanceState)
    }

    companion object {

        /**
         * canOpen compares against this list. For example, "Report.DOCX" gives "docx", which
         * returns true.
         */
        private val isSupportExt =
            arrayListOf("doc", "docx", "ppt", "pptx", "xls", "xlsx", "pdf", "txt")

        private val microsoft = "https://view.officeapps.live.com/op/view.aspx?src="

        /**
         * Each extension has its own single-entry map, and getActionType scans them in array
         * order.
         */
        private val isSupportType = arrayOf(
            mapOf("doc" to "application/msword"),
            mapOf("docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            mapOf("xls" to "application/vnd.ms-excel"),
            mapOf("txt" to "text/plain"),
            mapOf("xlsx" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            mapOf("pdf" to "application/pdf"),
            mapOf("ppt" to "application/vnd.ms-powerpoint"),
            mapOf("pptx" to "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
            mapOf("" to "*/*")
        )

        fun canOpen(path: String): Boolean {
            return isSupportExt.contains(path.substringAfterLast(".").lowercase(Locale.ROOT))
        }

        fun getActionType(path: String): String? {
            isSupportType.forEach {
                it[path.substringAfterLast(".").lowercase(Locale.ROOT)]
                    .let { action ->
                        if (!TextUtils.isEmpty(action)) {
                            return action
                        }
                    }
            }
            return null
        }

        fun showActivity(context: Context, intent: Intent) {
            context.startActivity(intent)
        }

        /**
         * 打开在线文件
         */
        fun showActivity(context: Context, path: String) {
            // It sets only the "path" extra, which initIntentData reads.
            val intent = Intent(context, TbsReaderActivity::class.java)
            intent.putExtra("path", path)
            context.startActivity(intent)
        }
    }
}
