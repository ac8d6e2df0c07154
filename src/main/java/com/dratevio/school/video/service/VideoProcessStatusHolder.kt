/*
 * Keeps the current video processing status in memory and stores each change through SPUtils under
 * one key. The last stored value is read back when the object is first used.
 */
package com.dratevio.school.video.service

import com.dratevio.school.base.ContextHolder
import com.dratevio.school.utils.SPUtils

/**
 * 视频上传状态持有者
 *
 */
object VideoProcessStatusHolder {

    private const val processStatusKey = "key_video_process_status"

    const val STATUS_IDLE = -1

    const val STATUS_DONE = 0

    /**
     * STATUS_FAILED and STATUS_IDLE share the value -1, so a stored -1 reads the same for both.
     */
    const val STATUS_FAILED = -1

    const val STATUS_COMPRESSING = 1

    /** 上传状态 */
    private var status: Int = SPUtils.get(
            ContextHolder.getContext(),
            processStatusKey,
            STATUS_IDLE) as? Int ?: STATUS_IDLE

    /** 取值 */
    fun getStatus() = status

    /** 赋值 */
    fun setStatus(status: Int) {
        // The in-memory value changes before it is stored.
        this.status = status
        SPUtils.put(ContextHolder.getContext(), processStatusKey, status)
    }

}
