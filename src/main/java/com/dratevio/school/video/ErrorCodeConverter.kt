/*
 * Maps numeric error codes from video processing and camera or microphone setup to Chinese user
 * messages; any unlisted code yields a generic message containing the number.
 */
package com.dratevio.school.video

object ErrorCodeConverter {
    fun convert(errorCode: Int): String {
        return when (errorCode) {
            13 -> "该文件没有视频信息"
            14 -> "源文件路径和目标路径不能相同"
            15 -> "手机内存不足，无法对该视频进行时光倒流！"
            16 -> "当前机型暂不支持该功能"
            17 -> "视频解码器启动失败"
            7 -> "音频编码器启动失败"
            6 -> "视频编码器启动失败"
            18 -> "MUXER 启动失败, 请检查视频格式"
            4 -> "摄像头配置错误"
            5 -> "麦克风配置错误"
            else -> "错误码： $errorCode"
        }
    }
}
