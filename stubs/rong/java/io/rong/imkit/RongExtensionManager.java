// Stand-in for the RongCloud IM kit's RongExtensionManager: the registered extension modules (init
// registers the default one); getExtensionModules hands out a copy of the list.
package io.rong.imkit;

import java.util.ArrayList;
import java.util.List;

public class RongExtensionManager {
    private static final RongExtensionManager INSTANCE = new RongExtensionManager();
    private final List<DefaultExtensionModule> modules = new ArrayList<>();
    private String appKey;

    public static RongExtensionManager getInstance() { return INSTANCE; }

    void init(String appKey) {
        this.appKey = appKey;
        if (modules.isEmpty()) registerExtensionModule(new DefaultExtensionModule());
    }

    public List<DefaultExtensionModule> getExtensionModules() { return new ArrayList<>(modules); }

    public void registerExtensionModule(DefaultExtensionModule module) {
        if (modules.contains(module)) return;
        modules.add(module);
        if (appKey != null) module.onInit(appKey);
    }

    public void unregisterExtensionModule(DefaultExtensionModule module) { modules.remove(module); }
}
