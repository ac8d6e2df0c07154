// Stand-in for NewbieGuide's HighLight (com.app.hubert.guide.model): an area left clear (a rounded rectangle) in
// the guide's dimmed overlay, given as a view or as a rectangle in window coordinates.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

public class HighLight {

    public enum Shape { ROUND_RECTANGLE }

    private final View view;
    private final RectF rect;
    private final int padding;

    HighLight(View view, RectF rect, int padding) {
        this.view = view;
        this.rect = rect;
        this.padding = padding;
    }

    /** The area in window coordinates, widened by the padding. */
    public RectF getRectF() {
        RectF area = new RectF(rect == null ? new RectF() : rect);
        if (view != null) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            area.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        }
        area.inset(-padding, -padding);
        return area;
    }
}
