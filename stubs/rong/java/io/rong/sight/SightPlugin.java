// Stand-in for the RongCloud sight module's SightPlugin: records a short video with the camera app and
// sends it as a SightMessage.
package io.rong.sight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.util.Collections;

import io.rong.imkit.R;
import io.rong.imkit.RongExtension;
import io.rong.imkit.manager.SendMediaManager;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation.ConversationType;

public class SightPlugin implements IPluginModule {
    private ConversationType conversationType;
    private String targetId;

    @Override
    public Drawable obtainDrawable(Context context) { return context.getDrawable(R.drawable.rc_ext_plugin_sight_selector); }
    @Override
    public String obtainTitle(Context context) { return context.getString(R.string.rc_plugin_sight); }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();
        // This stub records with the system camera app's video capture intent, while the SDK's
        // SightPlugin opens its own recording screen.
        extension.startActivityForPluginResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 26, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
        // The video goes through SendMediaManager as a media file and no duration is passed,
        // whereas the SDK's plugin sends a SightMessage with the recorded length.
        SendMediaManager.getInstance().sendMedia(conversationType, targetId, Collections.singletonList(data.getData()), false);
    }
}
