// Stand-in for the RongCloud IM kit's SendMediaManager: sends each picked video as a SightMessage with its
// length read from the file.
package io.rong.imkit.manager;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;

/**
 * Sends each video as a SightMessage with no upload and ignores isFull. The length is read from
 * the path's duration metadata in whole seconds: 61500 ms gives 61. Unreadable metadata gives 0.
 */
public class SendMediaManager {
    private static final SendMediaManager INSTANCE = new SendMediaManager();

    public static SendMediaManager getInstance() { return INSTANCE; }

    public void sendMedia(ConversationType conversationType, String targetId, List<Uri> mediaList, boolean isFull) {
        for (Uri uri : mediaList) {
            RongIM.getInstance().sendMessage(Message.obtain(targetId, conversationType, SightMessage.obtain(uri, seconds(uri))), null, null, null);
        }
    }

    private static int seconds(Uri uri) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(uri.getPath());
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : (int) (Long.parseLong(ms) / 1000);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                r.release();
            } catch (Exception ignored) {
            }
        }
    }
}
