/*
 * Keeps the locally stored Weex script files in step with a server update description and reports
 * each outcome through updateResultLiveData. checkUpdateInfo is the entry point. isNewestVersion
 * compares the server time with the latest stored update record, downloadFiles fetches the listed
 * files into the cache directory, and handleDownloadFiles checks their MD5, moves good ones under
 * filesDir and records the outcome through insertRecordToDatabase. The FileMd5 items are shared
 * state along this path: checkFileMd5 writes checkMd5Result on them and later steps read it. When
 * a stored record is not marked successful, only its files whose replaced flag is still false are
 * downloaded again, if any are found.
 */
package com.dratevio.school.weex.updater

import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.listener.DownloadListener1
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.common.config.Constants
import com.dratevio.school.common.utils.FileUtils
import com.dratevio.school.common.utils.Optional
import com.dratevio.school.common.utils.ThreadChecker
import com.dratevio.school.utils.MD5Utils
import com.dratevio.school.weex.updater.db.AbstractUpdateRecordDatabase
import com.dratevio.school.weex.updater.db.dao.JSFileDAO
import com.dratevio.school.weex.updater.db.dao.UpdateRecordDAO
import com.dratevio.school.weex.updater.db.model.JSFileEntryModel
import com.dratevio.school.weex.updater.db.model.UpdateRecordModel
import com.dratevio.school.weex.updater.service.response.FileMd5
import com.dratevio.school.weex.updater.service.response.UpdateResponse
import com.dratevio.school.weex.utils.Event
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.net.URLEncoder

object JSUpdater {

    private val TAG = "JSUpdater"

    private val DB_NAME = "update_data.db"

    const val WEEX_DIR_NAME = "weex"

    const val WEEX_ZIP_NAME = "weex.zip"

    private const val DEBUG_URL = "https://module.staging.example/"

    private const val RELEASE_URL = "https://module.release.example/"

    /**
     * Read anew on each access, so a system property named school.module.url overrides the
     * environment-chosen address. This prefix is removed from each file URL to form both temp
     * names and target paths, so only URLs containing it get short relative names.
     */
    val BASE_URL: String get() = System.getProperty("school.module.url", if (Constants.ENVIRONMENT_DEBUG) DEBUG_URL else RELEASE_URL)

    /**
     * Permanent root for verified files: a file from BASE_URL + "pages/home.js" ends up at
     * filesDir/pages/home.js.
     */
    val ROOT_DIR by lazy { ContextHolder.getContext().filesDir }

    /**
     * Download target directory; checkFileMd5 reads the context cacheDir directly, which is the
     * same directory.
     */
    private val ROOT_TEMP_DIR by lazy { ContextHolder.getContext().cacheDir }

    class OperationOnMainThreadException(message: String) : RuntimeException(message)

    /**
     * Each event carries a success flag plus an optional error. A failed download posts false with
     * a null error in the full-update path but an exception in the retry path. The isNewestVersion
     * callbacks run on an io thread, where postValue rather than setValue is needed.
     */
    val updateResultLiveData = MutableLiveData<Event<Pair<Boolean, Throwable?>>>()

    /**
     * The DAO query runs on whichever thread subscribes, so the caller picks the scheduler with
     * subscribeOn; the result, possibly null, is wrapped in Optional before it is emitted.
     */
    fun findNewestUpdateRecord(): Observable<Optional<UpdateRecordModel?>> {
        return Observable.create {
            val result = updateRecordDAO.findNewest()
            it.onNext(Optional.of(result))
            it.onComplete()
        }
    }

    fun checkUpdateInfo(updateInfo: UpdateResponse.DataBean) {
        // This callback runs on an RxJava io thread, which lets findAllFailureFiles below pass its
        // off-main-thread check.
        this.isNewestVersion(updateInfo) { isNewest, localUpdateRecord ->
            if (isNewest) {
                // Already current: a successful record, or none, means there is nothing to repeat.
                if (localUpdateRecord == null || localUpdateRecord.success) {
                    updateResultLiveData.postValue(Event(true to null))
                } else {
                    // File names were stored as the full page URL, so they compare directly with
                    // FileMd5.page.
                    val failureFileNames =
                            this.findAllFailureFiles(localUpdateRecord)?.map { it.fileName }
                    // If no unreplaced files are found, the full page list is downloaded again;
                    // otherwise pages a, b, c with only b unreplaced shrink to [b].
                    if (failureFileNames.isNullOrEmpty().not()) {
                        updateInfo.page = updateInfo.page
                                .filter { failureFileNames!!.contains(it.page) }
                    }
                    // The existing record is passed on, so insertRecordToDatabase updates it
                    // instead of inserting a new one.
                    this.downloadFiles(updateInfo) { success, newestUpdateInfo, tempFileDirectory ->
                        if (success) {
                            this.handleDownloadFiles(
                                    tempFileDirectory,
                                    newestUpdateInfo,
                                    localUpdateRecord
                            )
                        } else {
                            updateResultLiveData.postValue(
                                    Event(false to Exception("file download failure"))
                            )
                        }
                    }
                }
            } else {
                // Older or missing local data: download every listed file and insert a fresh
                // record, since the local record passed is null.
                this.downloadFiles(updateInfo) { success, newestUpdateInfo, tempFileDirectory ->
                    if (success) {
                        this.handleDownloadFiles(
                                tempFileDirectory,
                                newestUpdateInfo,
                                null
                        )
                    } else {
                        updateResultLiveData.postValue(
                                Event(false to null)
                        )
                    }
                }
            }
        }
    }

    /**
     * Decides on an io thread whether local data is current: a stored updateTime of 200 against a
     * server time of 150 or 200 gives true, and against 250 gives false. Both times are parsed
     * with toLong. Any error in the chain reports (false, null), which sends the caller down the
     * full-download path.
     */
    private fun isNewestVersion(
            updateInfo: UpdateResponse.DataBean,
            callback: (Boolean, UpdateRecordModel?) -> Unit
    ) {
        Observable.just(updateInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map {
                    val newestSuccessRecord = updateRecordDAO.findNewest()
                    return@map if (newestSuccessRecord != null) {
                        (newestSuccessRecord.updateTime.toLong() >= it.time.toLong()) to newestSuccessRecord
                    } else {
                        // No record at all counts as not current.
                        false to newestSuccessRecord
                    }
                }
                .subscribe({
                    callback(it.first, it.second)
                }, {
                    callback(false, null)
                })
    }

    /**
     * 下载文件
     */
    internal fun downloadFiles(
            updateInfo: UpdateResponse.DataBean,
            callback: (Boolean, UpdateResponse.DataBean, File) -> Unit
    ) {
        // Completion is reported only once, after taskEnd has fired for as many tasks as there are
        // pages.
        val page: List<FileMd5> = updateInfo.page

        // An empty list reports failure at once and never starts the download queue.
        if (page.isEmpty()) {
            callback(false, updateInfo, ROOT_TEMP_DIR)
            return
        }

        // 设置一个计数变量，以更新下载完成的文件数量
        var downloadFileCount = 0

        // 临时文件保存目录
        ROOT_TEMP_DIR.let { tempFileDir ->
            // 构建一个文件保存任务列表
            val downloadFileTasks = page.map { item ->
                val fileName = tempFileName(item.page)
                // item.page is the download URL; the file is saved under its encoded relative name
                // in the temp directory, matching what checkFileMd5 and handleDownloadFiles look
                // for.
                DownloadTask.Builder(item.page, tempFileDir.absolutePath, fileName)
                        .setFilename(fileName)
                        .build()
            }

            // 构建一个文件包，相同包中的文件会一并回调
            val downloadTaskPackage = DownloadContext.QueueSet()
                    .setParentPathFile(tempFileDir)
                    .commit()
            // 把之前构建好的文件保存任务添加到包中
            downloadFileTasks.forEach {
                downloadTaskPackage.bindSetTask(it)
            }
            // 启动下载
            downloadTaskPackage
                    .build()
                    .startOnParallel(object : DownloadListener1() {

                        override fun taskStart(task: DownloadTask, model: Listener1Assist.Listener1Model) {
                            Timber.tag("JSUpdater").d("taskStart")
                        }

                        override fun taskEnd(
                                task: DownloadTask,
                                cause: EndCause,
                                realCause: java.lang.Exception?,
                                model: Listener1Assist.Listener1Model
                        ) {
                            Timber.tag("JSUpdater").d(
                                    "taskEnd-> file:%s, cause:%s, realCause:%s, thread:%s",
                                    task.filename,
                                    cause.toString(),
                                    realCause.toString(),
                                    Thread.currentThread().name
                            )
                            Timber.tag("JSUpdater").d("文件路径: %s", task.file?.absolutePath)
                            Timber.tag("JSUpdater").d("文件是否存在: %s, 大小：%s", task.file?.exists() ?: false, task.file?.length().toString())
                            // Every ended task counts here whatever its EndCause, so with three
                            // pages the third taskEnd reports true. A file that did not arrive is
                            // then reported as failed by checkFileMd5, which returns false for a
                            // missing file.
                            downloadFileCount++
                            if (downloadFileCount == page.size) {
                                callback(true, updateInfo, tempFileDir)
                            }
                        }

                        override fun progress(
                                task: DownloadTask,
                                currentOffset: Long,
                                totalLength: Long
                        ) {
                            Timber.tag("JSUpdater").d(
                                    "progress-> file:%s, current:%s, total:%s",
                                    task.filename,
                                    currentOffset.toString(),
                                    totalLength.toString()
                            )
                        }

                        override fun connected(
                                task: DownloadTask,
                                blockCount: Int,
                                currentOffset: Long,
                                totalLength: Long
                        ) {
                            Timber.tag("JSUpdater").d(
                                    "connected-> file:%s, totalLength:%s",
                                    task.filename,
                                    totalLength.toString()
                            )
                        }

                        override fun retry(task: DownloadTask, cause: ResumeFailedCause) {
                            Timber.tag("JSUpdater").w(
                                    "retry-> file:%s, cause:%s",
                                    task.filename,
                                    cause.toString()
                            )
                        }

                    })
        }
    }

    /**
     * 对下载的文件进行md5校验，并且更新到数据库
     */
    internal fun handleDownloadFiles(
            fileDir: File,
            updateInfo: UpdateResponse.DataBean,
            localUpdateRecord: UpdateRecordModel?
    ) {
        // subscribeOn puts the work on an io thread, which insertRecordToDatabase requires; the
        // result is observed on the main thread.
        val page = updateInfo.page
        // This map must run before the next one: checkFileMd5 sets checkMd5Result on each item,
        // and both the database write and the final check read those flags.
        Observable.just(page)
                .map {
                    // 对下载完成的每个文件进行md5校验
                    it.map { item ->
                        if (this.checkFileMd5(item)) {
                            // 下载得到的临时文件
                            val fileName = tempFileName(item.page)
                            // The same encoded name that downloadFiles used for this page.
                            val tempFile = File(fileDir, fileName)
                            // 定义存放文件的完整文件夹路径
                            val targetFile =
                                    File(
                                            ROOT_DIR,
                                            item.page.replace(BASE_URL, "")
                                    )
                            // Creates parent folders such as filesDir/pages before the move.
                            if (targetFile.exists().not()) {
                                targetFile.parentFile?.mkdirs()
                            }
                            // 移动文件
                            FileUtils.moveFile(tempFile, targetFile)
                        } else {
                            // 校验失败的临时文件删掉，下次启动重新下载
                            File(fileDir, tempFileName(item.page)).delete()
                        }
                    }
                }
                .map {
                    this.insertRecordToDatabase(updateInfo, page, localUpdateRecord)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ b ->
                    Timber.tag("JSUpdater").d("subscribe %s", b)
                    // Three outcomes: written and all verified is success; written with a mismatch
                    // reports an MD5 failure; a failed write reports a database error.
                    if (b && page.all { it.checkMd5Result }) {
                        updateResultLiveData.postValue(Event(true to null))
                    } else if (b) {
                        updateResultLiveData.postValue(Event(false to Exception("文件md5校验失败")))
                    } else {
                        updateResultLiveData.postValue(Event(false to Exception("数据库更新失败")))
                    }
                }) { t ->
                    Timber.tag("JSUpdater").e(t)
                    // Errors thrown in the file steps, for example by moveFile, end here.
                    updateResultLiveData.postValue(Event(false to t))
                }
    }

    /**
     * Returns the comparison and also stores it in fileMd5.checkMd5Result, which later steps rely
     * on; a missing temp file counts as a mismatch.
     */
    private fun checkFileMd5(fileMd5: FileMd5): Boolean {
        val cacheDir = ContextHolder.getContext().cacheDir
        val fileName = tempFileName(fileMd5.page)
        val tempFile = File(cacheDir, fileName)
        return if (tempFile.exists()) {
            val fileMD5String = MD5Utils.getFileMD5String(tempFile)
            fileMd5.checkMd5Result = fileMD5String == fileMd5.md5
            fileMd5.checkMd5Result
        } else {
            fileMd5.checkMd5Result = false
            false
        }
    }

    /**
     * Removes BASE_URL and URL-encodes the rest, so nested paths become one flat file name:
     * BASE_URL + "pages/home.js" becomes "pages%2Fhome.js".
     */
    private fun tempFileName(page: String): String =
            URLEncoder.encode(page.replace(BASE_URL, ""), "UTF-8")

    /**
     * Built lazily on first DAO use; the two DAO properties below ask it for a DAO on every
     * access.
     */
    private val databaseInstance: AbstractUpdateRecordDatabase
            by lazy {
                Room.databaseBuilder(
                        ContextHolder.getContext(),
                        AbstractUpdateRecordDatabase::class.java,
                        DB_NAME
                )
                        .build() as AbstractUpdateRecordDatabase
            }

    private val jsFileDAO: JSFileDAO
        get() = databaseInstance.getJSFileDAO()

    private val updateRecordDAO: UpdateRecordDAO
        get() = databaseInstance.getUpdateRecordDAO()

    /**
     * Returns true only once the transaction is marked successful; any exception is logged and
     * yields false, and endTransaction runs in every case.
     */
    private fun insertRecordToDatabase(
            updateInfo: UpdateResponse.DataBean,
            fileItemList: List<FileMd5>,
            localUpdateRecord: UpdateRecordModel?
    ): Boolean {
        ThreadChecker.assertNotOnMainThread()

        try {
            this.databaseInstance.beginTransaction()

            // 根据是否有本地记录来区分插入数据还是更新数据
            if (localUpdateRecord != null) {
                // The record takes the server time, so the next isNewestVersion call sees it as
                // current.
                localUpdateRecord.updateTime = updateInfo.time
                // In the retry path fileItemList holds only the retried files, so success reflects
                // just this retry: retrying b alone and verifying it marks the record successful.
                localUpdateRecord.success = fileItemList.all { it.checkMd5Result == true }
                this.updateRecordDAO.update(localUpdateRecord)
                // 重新获取id
                val newestRecord = this.updateRecordDAO.findByUpdateTime(localUpdateRecord.updateTime)
                // The id is looked up again by updateTime and copied back when found, so the file
                // query below uses the stored id.
                if (newestRecord != null) {
                    localUpdateRecord.id = newestRecord.id
                }
                Timber.tag("JSUpdater").d("update record: %s", localUpdateRecord.toString())
                // 把上次更新失败的文件标记为已替换
                val allFailureFiles = this.jsFileDAO.findAllByUpdateId(localUpdateRecord.id)
                        ?.filter { it.replaced.not() }
                if (allFailureFiles.isNullOrEmpty().not()) {
                    // Each old unreplaced file becomes replaced only if a page with the same name
                    // was just verified; the others stay pending for the next retry.
                    allFailureFiles?.forEach { f ->
                        f.replaced = fileItemList.any { it.page == f.fileName && it.checkMd5Result == true }
                    }
                    this.jsFileDAO.update(allFailureFiles!!)
                }
            } else {
                val record = UpdateRecordModel()
                record.updateTime = updateInfo.time
                // With pages a, b, c and only c mismatching, success is false and c is saved with
                // replaced set to false.
                record.success = fileItemList.all { it.checkMd5Result == true }
                this.updateRecordDAO.insert(record)
                // 重新获取id
                val newestRecord = this.updateRecordDAO.findByUpdateTime(record.updateTime)
                if (newestRecord != null) {
                    record.id = newestRecord.id
                }
                Timber.tag("JSUpdater").d("insert record: %s", record.toString())
                // One file row per page, linked to the new record id, with replaced showing
                // whether that page passed the MD5 check.
                val fileRecordList = updateInfo.page.map { item ->
                    JSFileEntryModel().apply {
                        this.fileName = item.page
                        this.updateId = record.id
                        this.replaced = item.checkMd5Result == true
                        this.fileMd5 = item.md5
                    }
                }
                this.jsFileDAO.insert(fileRecordList)
            }

            this.databaseInstance.setTransactionSuccessful()
            return true
        } catch (e: Exception) {
            Timber.tag("JSUpdater").e(e, "insertRecordToDatabase")
        } finally {
            this.databaseInstance.endTransaction()
        }
        return false
    }

    /**
     * Lists the files of the given record that are still not replaced; checkUpdateInfo narrows a
     * retry to this set. A null from the DAO passes through as null.
     */
    internal fun findAllFailureFiles(localUpdateRecord: UpdateRecordModel): List<JSFileEntryModel>? {
        ThreadChecker.assertNotOnMainThread()
        return this.jsFileDAO.findAllByUpdateId(localUpdateRecord.id)
                ?.filter {
                    it.replaced.not()
                }
    }

}
