/*
 * Checks a server for a newer app version and, if one exists, leads the user through downloading
 * and installing it. checkVersion fetches version info with the current access token and compares
 * it with the installed version name through isNeedUpdate and isNewVersion. When the server
 * version is newer, it shows an update dialog whose OK path hands a download task, carrying the
 * server's md5, to SimpleDownloadService. verifyFile is the install step: it hashes a downloaded
 * file off the main thread and opens the package installer only when the hash equals that md5.
 * downloadFile is a separate route that queues the APK with the system DownloadManager.
 */
package com.dratevio.school.common.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.afollestad.materialdialogs.MaterialDialog
import com.dratevio.school.common.R
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.update.api.UpdateApi
import com.dratevio.school.common.update.api.result.VersionInfoResponseBean
import com.dratevio.school.common.utils.ToastUtil
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.retrofit.base.BaseResponse
import com.dratevio.school.retrofit.util.ResponseHandler
import com.dratevio.school.retrofit.util.RxHelper
import com.dratevio.school.utils.FileProvider7
import com.dratevio.school.utils.PackageUtils
import com.dratevio.school.utils.SimpleDownloadService
import com.dratevio.school.utils.SimpleDownloadTask
import com.dratevio.school.weex.utils.MD5Util
import com.dratevio.school.weex.utils.NetworkUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileNotFoundException
import kotlin.jvm.JvmStatic
import timber.log.Timber

object UpdateUtil {

    /**
     * Tag for every Timber log written by this object.
     */
    private const val TAG = "UpdateUtil"

    /**
     * The subscription is not kept, so the dialog appears from the success callback whenever a
     * non-null response reports a newer version.
     */
    fun checkVersion(activity: Activity) {
        val updateApi = XRetrofitManager
            .Get()
            .get(UpdateApi::class.java)

        // Errors from the request or from ResponseHandler reach only the second consumer, which
        // logs them, so a failed check shows nothing to the user.
        updateApi.checkUpdateVersion(GlobalTokenHolder.getAccessToken())
            .compose(RxHelper.applyDefaultSchedulers())
            .map { baseResponse ->
                ResponseHandler.handleResponse(
                    baseResponse as BaseResponse<VersionInfoResponseBean>
                )
            }
            .subscribe(
                { versionInfo -> if (versionInfo != null && isNeedUpdate(activity, versionInfo)) {
                    //弹出提示更新对话框
                    showUpgradeDialog(activity, versionInfo)
                } },
                { throwable -> Timber.tag(TAG).e(throwable) })
    }

    private fun isNeedUpdate(
        activity: Activity,
        versionInfo: VersionInfoResponseBean?
    ): Boolean {
        // A null versionInfo leaves this false, so no dialog is shown.
        var isNeedUpdate = false

        if (versionInfo != null) {
            isNeedUpdate = isNewVersion(
                PackageUtils.getAppVersionName(activity),
                getRemoteVersion(versionInfo)
            )
        }

        return isNeedUpdate
    }

    /**
     * 判断是否新版本
     *
     * @return 是否新版本
     */
    private fun isNewVersion(apkVersion: String, appVersion: String): Boolean {
        // A leading "v" is dropped, so "v1.3.0" compares as "1.3.0".
        var newVersion = appVersion
        if (TextUtils.isEmpty(apkVersion) || TextUtils.isEmpty(newVersion)) {
            return false
        }

        if (newVersion.startsWith("v")) {
            newVersion = newVersion.substring(1)
        }

        // A part that is not a plain integer, such as "3-beta", makes parseInt throw; the catch
        // logs it and the method falls through to false.
        try {
            val currentApkList = apkVersion.split("\\.".toRegex())
            if (currentApkList.size != 3) {
                return false
            }
            val currentMajorVersion = Integer.parseInt(currentApkList[0])
            val currentMinorVersion = Integer.parseInt(currentApkList[1])
            val currentFixVersion = Integer.parseInt(currentApkList[2])

            val remoteVersionList = newVersion.split("\\.".toRegex())
            if (remoteVersionList.isEmpty()) {
                return false
            }

            // Remote versions may have one, two, or three or more parts, and parts after the third
            // are ignored. For example, with 1.2.3 installed, remote 1.2.4 gives true on the fix
            // part, remote 1.3 gives true on the minor part, and remote 1.2 gives false.
            if (remoteVersionList.size > 2) {
                val remoteMajorVersion = Integer.parseInt(remoteVersionList[0])
                val remoteMinorVersion = Integer.parseInt(remoteVersionList[1])
                val remoteFixVersion = Integer.parseInt(remoteVersionList[2])

                return remoteMajorVersion > currentMajorVersion
                        || remoteMajorVersion >= currentMajorVersion && remoteMinorVersion > currentMinorVersion
                        || remoteMajorVersion >= currentMajorVersion && remoteMinorVersion >= currentMinorVersion && remoteFixVersion > currentFixVersion
            } else if (remoteVersionList.size > 1) {
                val remoteMajorVersion = Integer.parseInt(remoteVersionList[0])
                val remoteMinorVersion = Integer.parseInt(remoteVersionList[1])
                return remoteMajorVersion > currentMajorVersion
                        || remoteMajorVersion >= currentMajorVersion && remoteMinorVersion > currentMinorVersion
            } else if (!remoteVersionList.isEmpty()) {
                // With a single part only the major is compared, so "2" beats 1.9.9 but "1" never
                // beats any 1.x.y.
                val remoteMajorVersion = Integer.parseInt(remoteVersionList[0])
                return remoteMajorVersion > currentMajorVersion
            }
        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "isNewVersion: ")
        }

        return false
    }

    /**
     * Strips the same "v" prefix so isNewVersion receives the bare number.
     */
    private fun getRemoteVersion(versionInfo: VersionInfoResponseBean): String {
        return if (versionInfo.version.startsWith("v")) versionInfo.version.substring(1) else versionInfo.version
    }

    /**
     * Builds the update dialog. OK starts the download, possibly after a data-cost confirmation,
     * and Cancel may end the process.
     */
    private fun showUpgradeDialog(activity: Activity, versionInfo: VersionInfoResponseBean) {
        UpdateAppDialog(activity, versionInfo, object : UpdateAppDialog.OnClickDialogButtonListener {
            override fun onOK() {
                // When offline, the user gets a toast and no download starts.
                if (!NetworkUtil.isConnectInternet(activity)) {
                    ToastUtil.showShort(activity, R.string.disconnected_from_the_network)
                } else {
                    val currentNetworkType = NetworkUtil.getCurrentNetworkType(activity)
                    // On a connection reported as "MOBILE" the user first confirms the possible
                    // data cost; any other type starts the download at once.
                    if ("MOBILE" == currentNetworkType) {
                        MaterialDialog(activity).apply {
                            message(R.string.network_mobile_may_cost_money)
                            positiveButton(R.string.download_continue) {
                                it.dismiss()

                                // The file name is the URL's last path segment, so a URL ending
                                // "/app-1.2.3.apk" yields "app-1.2.3.apk". The md5 is passed along
                                // with isVerifyFile set to true.
                                SimpleDownloadService.startService(
                                    activity,
                                    SimpleDownloadTask(
                                        versionInfo.url,
                                        versionInfo.title,
                                        versionInfo.desc,
                                        fileName = versionInfo.url.substringAfterLast(File.separator),
                                        fileExtension = ".apk",
                                        isVerifyFile = true,
                                        md5 = versionInfo.md5
                                    )
                                )
                            }
                            negativeButton(R.string.common_str_cancel) {
                                it.dismiss()
                            }
                            show()
                        }
                    } else {
                        SimpleDownloadService.startService(
                            activity,
                            SimpleDownloadTask(
                                versionInfo.url,
                                versionInfo.title,
                                versionInfo.desc,
                                fileName = versionInfo.url.substringAfterLast(File.separator),
                                fileExtension = ".apk",
                                isVerifyFile = true,
                                md5 = versionInfo.md5
                            )
                        )
                    }
                }
            }

            // When is_check is 1, declining the update ends the whole process through System.exit.
            override fun onCancel() {
                if (versionInfo.is_check == 1) {
                    System.exit(0)
                }
            }
        }).show()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity. FileProvider7
     * supplies the URI and grants access to it so the installer can read the file.
     */
    private fun installApk(context: Context, apkFile: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        val uriFromFile = FileProvider7.getUriForFile(context, apkFile)
        intent.setDataAndType(uriFromFile, "application/vnd.android.package-archive")

        FileProvider7.grantPermissions(context, intent, uriFromFile, false)

        context.startActivity(intent)
    }

    @JvmStatic
    fun verifyFile(context: Context, versionInfo: VersionInfoResponseBean, file: File) {
        // Emits the file only when it exists and is a regular file; otherwise a
        // FileNotFoundException goes to the error consumer, which only logs it.
        Observable
            .create<File> { emitter ->
                if (file.exists() && file.isFile) {
                    emitter.onNext(file)
                } else {
                    emitter.onError(FileNotFoundException("文件找不到"))
                }

            }
            .subscribeOn(Schedulers.io())
            .map { f ->
                val check = MD5Util.getFileMD5String(f)

                check
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ check ->
                if (TextUtils.equals(check.toString(), versionInfo.md5)) {
                    installApk(context, file)
                } else {
                    ToastUtil.showShort(context, R.string.stop_install)
                }
            }, { throwable -> Timber.tag(TAG).e(throwable, "accept: ") })
    }

    @JvmStatic
    fun downloadFile(
        context: Context,
        versionInfo: VersionInfoResponseBean
    ) {
        // getSystemService can return null, so the elvis throws explicitly instead of continuing
        // without a manager.
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager? ?: throw NullPointerException("null cannot be cast to non-null type android.app.DownloadManager")

        val downloadUrl = if (versionInfo.url.startsWith("https"))
            versionInfo.url
        else if (!versionInfo.url.startsWith("http"))
            "http://" + versionInfo.url
        else
            versionInfo.url

        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        request.setMimeType("application/vnd.android.package-archive")
        // The saved name comes from the download_file_name resource formatted with the server's
        // version string.
        val fileName = context.getString(R.string.download_file_name, versionInfo.version)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        request.setDescription("安装包下载")
        request.setVisibleInDownloadsUi(true)
        // Only Wi-Fi is allowed, so on mobile data the request waits in the queue instead of
        // downloading.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        // The system notification stays visible while downloading and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // The download id returned by enqueue is not kept, so nothing here follows the download's
        // progress.
        downloadManager.enqueue(request)
    }
}
