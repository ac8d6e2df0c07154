package com.dratevio.school.common.oss

/**
 * 上传文件事件回调
 */
interface UploadFileListener {

    /**
     * 文件上传失败
     */
    fun onError(throwable: Throwable)

    /**
     * 文件上传完毕
     * @param objectKeys 返回文件在OSS存储的KEY的数组
     */
    fun onUploadComplete(objectKeys: Set<String>)

    /**
     * 文件上传进度变化
     * @param percent 进度百分比
     * @param index 当前文件索引
     */
    fun onUploadProgressChanged(percent: Int, index: Int)

    /**
     * Called instead of onUploadComplete when cancelAllTask runs while uploadSyncFile is looping.
     */
    fun onCancel()
}
