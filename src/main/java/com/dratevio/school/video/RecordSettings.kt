/*
 * Option tables for the video recorder, all read by index: the SDK's enum values for preview
 * ratio, preview size and encoding size, then bitrates from 500,000 to 2,000,000, channel counts
 * and speed factors.
 */
package com.dratevio.school.video

import com.qiniu.pili.droid.shortvideo.PLCameraSetting
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting

/**
 * Recorder choices VideoRecordActivity picks by index from its intent extras.
 */
object RecordSettings {
    val PREVIEW_SIZE_RATIO_ARRAY = PLCameraSetting.CAMERA_PREVIEW_SIZE_RATIO.values()
    val PREVIEW_SIZE_LEVEL_ARRAY = PLCameraSetting.CAMERA_PREVIEW_SIZE_LEVEL.values()
    val ENCODING_SIZE_LEVEL_ARRAY = PLVideoEncodeSetting.VIDEO_ENCODING_SIZE_LEVEL.values()
    val ENCODING_BITRATE_LEVEL_ARRAY = intArrayOf(500 * 1000, 800 * 1000, 1000 * 1000, 1200 * 1000, 1600 * 1000, 2000 * 1000)
    val AUDIO_CHANNEL_NUM_ARRAY = intArrayOf(1, 2)
    val RECORD_SPEED_ARRAY = doubleArrayOf(0.5, 0.75, 1.0, 1.5, 2.0)
}
