// Stand-in for NewbieGuide's GuidePage (com.app.hubert.guide.model): one page of the guide: its
// highlighted areas, the layout laid over them and the ids that lead on to the next page.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GuidePage {

    private final List<HighLight> highLights = new ArrayList<>();
    private int layoutRes;
    private int[] nextIds = new int[0];
    private boolean everywhereCancelable = true;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view, HighLight.Shape shape) {
        highLights.add(new HighLight(view, null, 0));
        return this;
    }

    public GuidePage addHighLight(RectF rect, HighLight.Shape shape, int padding) {
        highLights.add(new HighLight(null, rect, padding));
        return this;
    }

    public GuidePage setLayoutRes(int layoutRes, int... nextIds) {
        this.layoutRes = layoutRes;
        this.nextIds = nextIds;
        return this;
    }

    /** When true a tap anywhere leads on; otherwise only the ids given with the layout do. */
    public GuidePage setEverywhereCancelable(boolean everywhereCancelable) {
        this.everywhereCancelable = everywhereCancelable;
        return this;
    }

    public List<HighLight> getHighLights() {
        return highLights;
    }

    public int getLayoutRes() {
        return layoutRes;
    }

    public int[] getNextIds() {
        return nextIds;
    }

    public boolean isEverywhereCancelable() {
        return everywhereCancelable;
    }
}
