// Stand-in for the RongCloud IM kit's AudioPlayManager: plays one voice message at a time.
package io.rong.imkit.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Unlike the kit's, whose startPlay takes a listener, this one reports nothing, and a failed
 * prepare silently stops playback.
 */
public class AudioPlayManager {
    private static final AudioPlayManager INSTANCE = new AudioPlayManager();
    private MediaPlayer player;
    private Uri playingUri;

    public static AudioPlayManager getInstance() { return INSTANCE; }

    public void startPlay(Context context, Uri uri) {
        stopPlay();
        player = new MediaPlayer();
        playingUri = uri;
        try {
            player.setDataSource(context, uri);
            player.setOnCompletionListener(mp -> stopPlay());
            player.prepare();
            player.start();
        } catch (Exception e) {
            stopPlay();
        }
    }

    public void stopPlay() { if (player != null) player.release(); player = null; playingUri = null; }
    public Uri getPlayingUri() { return playingUri; }
}
