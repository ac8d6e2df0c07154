// Stand-in for NewbieGuide (com.app.hubert.guide): builds a one-time guide over an activity.
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public final class NewbieGuide {

    private final Activity activity;
    private final List<GuidePage> pages = new ArrayList<>();
    private String label;
    private OnGuideChangedListener listener;

    private NewbieGuide(Activity activity) {
        this.activity = activity;
    }

    public static NewbieGuide with(Activity activity) {
        return new NewbieGuide(activity);
    }

    public NewbieGuide addGuidePage(GuidePage page) {
        pages.add(page);
        return this;
    }

    /** The guide is shown once per label. */
    public NewbieGuide setLabel(String label) {
        this.label = label;
        return this;
    }

    public NewbieGuide setOnGuideChangedListener(OnGuideChangedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The library throws when setLabel was never called; this stub shows the guide without a
     * label.
     */
    public Controller show() {
        Controller controller = new Controller(activity, pages, label, listener);
        controller.show();
        return controller;
    }
}
