// Stand-in for the RongCloud IM SDK's ImageMessage: an image file (the in-process service keeps the file
// where it is, so its local uri is also what receivers see).
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:ImgMsg")
public class ImageMessage extends MessageContent {
    private Uri thumUri;
    private Uri localUri;
    private boolean full;

    public static ImageMessage obtain(Uri thumUri, Uri localUri, boolean isFull) {
        ImageMessage m = new ImageMessage();
        m.thumUri = thumUri;
        m.localUri = localUri;
        m.full = isFull;
        return m;
    }

    public Uri getThumUri() { return thumUri; }
    public Uri getLocalUri() { return localUri; }
    public boolean isFull() { return full; }
}
