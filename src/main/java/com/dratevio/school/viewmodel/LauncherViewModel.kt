/*
 * Runs launcher startup work on an IO coroutine: first a one-time wipe of app data guarded by a
 * preference flag, then extraction of the bundled weex.zip asset when no extraction is recorded or
 * the installed version code is newer. If extraction fails, the process is killed. If it succeeds,
 * checkJsUpdate looks up the newest local update record, asks the update service, and hands the
 * answer to JSUpdater. Results reach observers as Event-wrapped LiveData values posted from
 * background threads.
 */
package com.dratevio.school.viewmodel

import android.content.Context
import android.content.SharedPreferences
import android.os.Process
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dratevio.school.base.ContextHolder
import com.dratevio.school.base.viewmodel.BaseViewModel
import com.dratevio.school.common.models.UserInfoHolder
import com.dratevio.school.common.token.GlobalTokenHolder
import com.dratevio.school.common.utils.DataCleanUtils
import com.dratevio.school.common.utils.Optional
import com.dratevio.school.common.utils.XRetrofitManager
import com.dratevio.school.config.DataController
import com.dratevio.school.utils.PackageUtils
import com.dratevio.school.utils.SPUtils
import com.dratevio.school.weex.updater.JSUpdater
import com.dratevio.school.weex.updater.ZipUtils
import com.dratevio.school.weex.updater.db.model.UpdateRecordModel
import com.dratevio.school.weex.updater.service.UpdateService
import com.dratevio.school.weex.updater.service.response.UpdateResponse
import com.dratevio.school.weex.utils.Event
import com.taobao.weex.WXSDKEngine
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * description ：启动页
 */
class LauncherViewModel : BaseViewModel() {
    /**
     * Reassigned on every call to checkAndUnZipIfNeeded before it is read, so this initial value
     * never decides anything.
     */
    private var needUnZip = true

    var showToast = MutableLiveData<Event<String>>()
    /**
     * Posted true each time the asset bundle is extracted again; the observer decides what to
     * clear.
     */
    var isClearShortcutManager = MutableLiveData<Event<Boolean>>()


    /**
     * 是否清除应用数据
     */
    fun clearAppDataIfNeeded() {
        viewModelScope.launch(Dispatchers.IO) {
            val context = ContextHolder.getContext()
            // A missing flag reads as false, so an install without the flag is wiped once; a
            // stored non-Boolean value becomes null and skips the wipe.
            val isCleared = SPUtils.get(context, DATA_CLEAR_FLAG, false) as? Boolean
            if (isCleared == false) {
                // Cleaning errors are swallowed and the flag is still set afterwards, so the wipe
                // runs at most once even if it failed.
                kotlin.runCatching {
                    DataCleanUtils.cleanApplicationData(context)
                    DataController.clearInfo()
                }
                SPUtils.put(context, DATA_CLEAR_FLAG, true)
                Timber.tag(TAG).d("清除完成")
            }
            // Runs after the wipe on the same coroutine, so extraction sees the cleared state.
            checkAndUnZipIfNeeded { isSuccess: Boolean, _: Throwable? ->
                if (isSuccess) {
                    checkJsUpdate()
                } else {
                    // 退出应用
                    Process.killProcess(Process.myPid())
                }
            }
        }
    }

    /**
     *
     * 检查并解压weex.zip
     *
     */
    private fun checkAndUnZipIfNeeded(callback: Function2<Boolean, Throwable?, Unit>) {
        val context = ContextHolder.getContext()
        val preferences: SharedPreferences = context.getSharedPreferences("lxAPP", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        // -1 means no extraction has been recorded yet.
        val key: Long = preferences.getLong(KEY_FLAG_UNZIP_NEW, -1)

        if (key == -1L) {
            needUnZip = true
        } else {
            val version = PackageUtils.getAppVersionCode(context)
            // Extracts only when the installed code is strictly greater: stored 41 with installed
            // 42 extracts, 42 with 42 skips, and a downgrade also skips.
            needUnZip = isNewVersion(key, version)
        }

        if (needUnZip) {
            // Stored keys are removed only when the adapter reports "success" and its data is an
            // ArrayList; non-String entries are skipped, and errors inside the loop are swallowed.
            WXSDKEngine.getIWXStorageAdapter()
                .getAllKeys { map ->
                    if (map["result"] == "success") {
                        kotlin.runCatching {
                            val data = map["data"]
                            if (data is ArrayList<*>) {
                                for (item in data) {
                                    val itemKey = item as? String ?: continue
                                    WXSDKEngine.getIWXStorageAdapter().removeItem(itemKey, null)
                                }
                            }
                        }
                    }
                }
            isClearShortcutManager.postValue(Event(true))
            var exception: Throwable? = null
            try {
                val file = JSUpdater.ROOT_DIR
                if (!file.exists()) {
                    file.mkdirs()
                }
                val inputStream = context.assets.open("weex.zip")
                ZipUtils.unZipFile(inputStream, file.absolutePath)
                // The version is saved only after the unzip succeeds, so a failed extraction is
                // tried again on the next launch.
                editor.putLong(KEY_FLAG_UNZIP_NEW, PackageUtils.getAppVersionCode(context))
                editor.apply()
            } catch (e: Throwable) {
                exception = e
            }
            if (exception == null) {
                callback.invoke(true, null)
            } else {
                callback.invoke(false, exception)
            }
        } else {
            callback.invoke(true, null)
        }
    }

    /**
     * Any failure in the record lookup or the request posts (false, null) to JSUpdater's shared
     * update LiveData and is logged.
     */
    fun checkJsUpdate() {
        JSUpdater.findNewestUpdateRecord()
            .flatMap { record: Optional<*> ->
                val version =
                    (if (!record.isEmpty) (record.get() as UpdateRecordModel).updateTime else "")
                XRetrofitManager.Get().get(UpdateService::class.java)
                    .checkJsUpdateInfo(
                        version,
                        PackageUtils.getAppVersionName(ContextHolder.getContext()),
                        UserInfoHolder.getCurrentUser()?.user_id,
                        GlobalTokenHolder.getAccessToken()
                    )
            }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ response ->
                JSUpdater.checkUpdateInfo(response.data as UpdateResponse.DataBean)
            }) { error ->
                JSUpdater.updateResultLiveData.postValue(Event(Pair(false, null)))
                Timber.tag(TAG).e(error)
            }
    }

    private fun isNewVersion(oldCode: Long, newCode: Long): Boolean {
        return oldCode < newCode
    }

    companion object {
        private const val TAG = "LauncherViewModel"

        /**
         * Holds the version code whose asset bundle was last extracted, in the lxAPP preferences.
         */
        private const val KEY_FLAG_UNZIP_NEW = "key_flag_unzip_new"
        private const val DATA_CLEAR_FLAG = "data_clear_flag"
    }
}
