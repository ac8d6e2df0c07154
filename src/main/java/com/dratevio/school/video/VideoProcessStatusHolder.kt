/*
 * Holds the current video-processing status in memory. Each change is mirrored to storage through
 * SPUtils, so the status persists across restarts.
 */
package com.dratevio.school.video

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.utils.SPUtils

object VideoProcessStatusHolder {

    /*
     * 当前是否在处理视频
     * 1 处理中
     * -1 已取消
     * 0 处理成功
     * -1 未处理或已处理
     *
     */
    const val STATUS_PROCESSING = 1
    const val STATUS_CANCELED = -1
    const val STATUS_SUCCESS = 0
    const val STATUS_NONE = -1

    /**
     * Loaded once, on first access of the object. A missing or non-Int stored value falls back to
     * STATUS_NONE.
     */
    private var videoProcessStatus = SPUtils.get(
        ContextHolder.getContext(),
        KEY_VIDEO_PROCESS_STATUS, STATUS_NONE
    ) as? Int ?: STATUS_NONE

    private const val KEY_VIDEO_PROCESS_STATUS = "key_video_process_status"

    fun getVideoProcessStatus(): Int {
        return videoProcessStatus
    }

    /**
     * Memory is updated before persisting, so getters see the new value immediately.
     */
    fun setVideoProcessStatus(value: Int) {
        videoProcessStatus = value
        SPUtils.put(ContextHolder.getContext(), KEY_VIDEO_PROCESS_STATUS, value)
    }
}
