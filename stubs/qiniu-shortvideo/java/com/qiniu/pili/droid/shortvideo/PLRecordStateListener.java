// Stand-in for Qiniu short video's PLRecordStateListener: the recorder's state and section callbacks.
package com.qiniu.pili.droid.shortvideo;

public interface PLRecordStateListener {
    void onReady();

    void onError(int code);

    void onDurationTooShort();

    void onRecordStarted();

    void onRecordStopped();

    void onRecordCompleted();

    void onSectionIncreased(long incDuration, long totalDuration, int sectionCount);

    void onSectionRecording(long incDuration, long totalDuration, int sectionCount);

    void onSectionDecreased(long decDuration, long totalDuration, int sectionCount);
}
