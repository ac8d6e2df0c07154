// Stand-in for Qiniu short video's PLRecordSetting: maximum length, variable speed and where sections and the result go.
package com.qiniu.pili.droid.shortvideo;

public class PLRecordSetting {
    private long maxRecordDuration = 10 * 1000;
    private boolean recordSpeedVariable;
    String videoCacheDir;

    public void setMaxRecordDuration(long durationMs) {
        maxRecordDuration = durationMs;
    }

    public long getMaxRecordDuration() {
        return maxRecordDuration;
    }

    public void setRecordSpeedVariable(boolean variable) {
        recordSpeedVariable = variable;
    }

    public boolean IsRecordSpeedVariable() {
        return recordSpeedVariable;
    }

    public void setVideoCacheDir(String dir) {
        videoCacheDir = dir;
    }

    /** The stand-in recorder never joins sections into this file. */
    public void setVideoFilepath(String path) {
    }
}
