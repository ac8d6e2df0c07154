// Stand-in for Qiniu short video's PLCameraSetting: which camera and preview size the recorder asks for. There is no
// camera here (see PLShortVideoRecorder), so the choices are taken and nothing uses them.
package com.qiniu.pili.droid.shortvideo;

public class PLCameraSetting {
    public enum CAMERA_FACING_ID {CAMERA_FACING_BACK}

    public enum CAMERA_PREVIEW_SIZE_RATIO {RATIO_4_3, RATIO_16_9}

    public enum CAMERA_PREVIEW_SIZE_LEVEL {
        PREVIEW_SIZE_LEVEL_240P, PREVIEW_SIZE_LEVEL_360P, PREVIEW_SIZE_LEVEL_480P, PREVIEW_SIZE_LEVEL_720P,
        PREVIEW_SIZE_LEVEL_960P, PREVIEW_SIZE_LEVEL_1080P
    }

    public void setCameraId(CAMERA_FACING_ID cameraId) {
    }

    public void setCameraPreviewSizeRatio(CAMERA_PREVIEW_SIZE_RATIO ratio) {
    }

    public void setCameraPreviewSizeLevel(CAMERA_PREVIEW_SIZE_LEVEL level) {
    }
}
