package com.dratevio.school.video.event

/**
 * 视频上传状态消息事件
 * @property videoFilePath String
 * @property saveFilePath String
 */
class VideoCompressEvent(val videoFilePath: String,
                         val saveFilePath: String,
                         val dir: Int,
                         val success: Boolean,
                         val isLoading: Boolean,
                         val message: String)
