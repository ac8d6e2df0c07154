// Stand-in for Qiniu short video's PLShortVideoTrimmer: there is no video codec here, so a trim writes the whole source to
// the destination (as a fast trim that finds no cut point would) and answers through the listener on the calling thread.
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PLShortVideoTrimmer {
    public enum TRIM_MODE {FAST}

    private final String src, dst;

    public PLShortVideoTrimmer(Context context, String src, String dst) {
        this.src = src;
        this.dst = dst;
    }

    public void trim(long beginMs, long endMs, TRIM_MODE mode, PLVideoSaveListener listener) {
        save(src, dst, listener);
    }

    public void destroy() {
    }

    /** Copies src to dst and reports it: 13 for a source with no content, 14 for the same path, 18 when writing fails. */
    static void save(String src, String dst, PLVideoSaveListener listener) {
        File in = new File(src), out = new File(dst);
        if (in.getAbsoluteFile().equals(out.getAbsoluteFile())) {
            listener.onSaveVideoFailed(14);
            return;
        }
        if (in.length() == 0) {
            listener.onSaveVideoFailed(13);
            return;
        }
        try {
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            listener.onSaveVideoFailed(18);
            return;
        }
        listener.onProgressUpdate(1f);
        listener.onSaveVideoSuccess(dst);
    }
}
