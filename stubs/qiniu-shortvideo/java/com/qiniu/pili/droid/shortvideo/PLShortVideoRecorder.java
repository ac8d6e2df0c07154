// Stand-in for Qiniu short video's PLShortVideoRecorder. The camera and microphone are a device this build does not have:
// the recorder reports ready once prepared and resumed, times each section from beginSection to endSection (up to the
// maximum length) and keeps it as pl-section-<n>.mp4 in the video cache dir; with no camera the file holds no frames. There
// is no flash and no exposure range; a manual focus succeeds at once.
package com.qiniu.pili.droid.shortvideo;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PLShortVideoRecorder {
    private PLRecordSetting recordSetting;
    private PLRecordStateListener stateListener;
    private PLFocusListener focusListener;
    private final List<File> sectionFiles = new ArrayList<>();
    private final List<Long> sectionDurations = new ArrayList<>();
    private long sectionBeganAt = -1, totalDuration;

    public void setRecordStateListener(PLRecordStateListener listener) {
        stateListener = listener;
    }

    public void setFocusListener(PLFocusListener listener) {
        focusListener = listener;
    }

    /**
     * Only the record setting is kept. The SDK opens the camera and microphone and sets up
     * encoding from the other arguments; here they and the preview surface are ignored, so nothing
     * is ever drawn on the preview.
     */
    public void prepare(GLSurfaceView preview, PLCameraSetting cameraSetting, PLMicrophoneSetting microphoneSetting,
                        PLVideoEncodeSetting videoEncodeSetting, PLAudioEncodeSetting audioEncodeSetting,
                        PLRecordSetting recordSetting) {
        this.recordSetting = recordSetting;
    }

    public void resume() {
        if (recordSetting != null && stateListener != null) stateListener.onReady();
    }

    public void pause() {
        endSection();
    }

    public void destroy(boolean clearSections) {
        pause();
        while (clearSections && deleteLastSection()) ;
    }

    public boolean beginSection() {
        if (recordSetting == null || sectionBeganAt >= 0 || totalDuration >= recordSetting.getMaxRecordDuration()) return false;
        sectionBeganAt = System.currentTimeMillis();
        if (stateListener != null) stateListener.onRecordStarted();
        return true;
    }

    public boolean endSection() {
        if (sectionBeganAt < 0) return false;
        long duration = Math.min(System.currentTimeMillis() - sectionBeganAt, recordSetting.getMaxRecordDuration() - totalDuration);
        sectionBeganAt = -1;
        File file = new File(recordSetting.videoCacheDir, "pl-section-" + (sectionFiles.size() + 1) + ".mp4");
        try {
            file.getParentFile().mkdirs();
            // An empty file takes the place of the section the SDK would encode, so nothing that
            // reads it finds video; the trimmer and transcoder here fail such a source with code
            // 13.
            file.createNewFile();
        } catch (IOException e) {
            if (stateListener != null) stateListener.onError(-1);
            return false;
        }
        sectionFiles.add(file);
        sectionDurations.add(duration);
        totalDuration += duration;
        if (stateListener != null) {
            stateListener.onRecordStopped();
            stateListener.onSectionIncreased(duration, totalDuration, sectionFiles.size());
            if (totalDuration >= recordSetting.getMaxRecordDuration()) stateListener.onRecordCompleted();
        }
        return true;
    }

    public boolean deleteLastSection() {
        if (sectionFiles.isEmpty() || sectionBeganAt >= 0) return false;
        int last = sectionFiles.size() - 1;
        sectionFiles.remove(last).delete();
        long duration = sectionDurations.remove(last);
        totalDuration -= duration;
        if (stateListener != null) stateListener.onSectionDecreased(duration, totalDuration, sectionFiles.size());
        return true;
    }

    public void manualFocus(int indicatorWidth, int indicatorHeight, int x, int y) {
        if (focusListener == null) return;
        focusListener.onManualFocusStart(true);
        focusListener.onManualFocusStop(true);
    }

    public boolean isFlashSupport() {
        return false;
    }

    public void setFlashEnabled(boolean enabled) {
    }

    /**
     * Does nothing here, where the SDK switches between the front and back camera.
     */
    public void switchCamera() {
    }

    public int getMaxExposureCompensation() {
        return 0;
    }

    public int getMinExposureCompensation() {
        return 0;
    }

    public void setExposureCompensation(int value) {
    }
}
