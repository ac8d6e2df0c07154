// Stand-in for Qiniu short video's PLVideoFrame: one frame picture of a video (null when the file gave none) and the
// video's rotation.
package com.qiniu.pili.droid.shortvideo;

import android.graphics.Bitmap;

public class PLVideoFrame {
    private final Bitmap bitmap;
    private final int rotation;

    PLVideoFrame(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        this.rotation = rotation;
    }

    public Bitmap toBitmap() {
        return bitmap;
    }

    public int getRotation() {
        return rotation;
    }
}
