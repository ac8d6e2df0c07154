// Stand-in for the RongCloud IM SDK's VoiceMessage: a recorded audio file and its length in seconds.
package io.rong.message;

import android.net.Uri;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

@MessageTag("RC:VoiceMsg")
public class VoiceMessage extends MessageContent {
    private Uri uri;
    private int duration;

    public Uri getUri() { return uri; }
    public int getDuration() { return duration; }
}
