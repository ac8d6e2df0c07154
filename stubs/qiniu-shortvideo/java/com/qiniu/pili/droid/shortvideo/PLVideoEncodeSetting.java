// Stand-in for Qiniu short video's PLVideoEncodeSetting: the size, bitrate and codec the recorder encodes with. Nothing is
// encoded here (see PLShortVideoRecorder), so the choices are taken and not used.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLVideoEncodeSetting {
    /** Output size: height, then aspect ratio. */
    public enum VIDEO_ENCODING_SIZE_LEVEL {
        SIZE_240P_4_3, SIZE_240P_16_9, SIZE_360P_4_3, SIZE_360P_16_9, SIZE_480P_4_3, SIZE_480P_16_9,
        SIZE_720P_4_3, SIZE_720P_16_9, SIZE_1080P_4_3, SIZE_1080P_16_9
    }

    public PLVideoEncodeSetting(Context context) {
    }

    public void setEncodingSizeLevel(VIDEO_ENCODING_SIZE_LEVEL sizeLevel) {
    }

    public void setEncodingBitrate(int bitrate) {
    }

    public void setHWCodecEnabled(boolean enabled) {
    }

    public void setConstFrameRateEnabled(boolean enabled) {
    }
}
