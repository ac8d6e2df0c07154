// Stand-in for the RongCloud IM kit's DefaultExtensionModule: an extension module of the input bar; it
// offers the plugins of the "+" panel for a conversation type (none by default).
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation.ConversationType;

public class DefaultExtensionModule {
    /** Called with the app key when the module is registered after init. */
    public void onInit(String appKey) {
    }

    public List<IPluginModule> getPluginModules(ConversationType conversationType) { return new ArrayList<>(); }
}
