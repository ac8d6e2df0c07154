// Stand-in for Qiniu short video's PLShortVideoTranscoder: there is no video codec here, so a transcode writes the source
// unchanged to the destination and answers through the listener on the calling thread (nothing is left to cancel).
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoTranscoder {
    private final String src, dst;

    public PLShortVideoTranscoder(Context context, String src, String dst) {
        this.src = src;
        this.dst = dst;
    }

    public boolean transcode(int width, int height, int bitrate, PLVideoSaveListener listener) {
        PLShortVideoTrimmer.save(src, dst, listener);
        return true;
    }

    public void cancelTranscode() {
    }
}
