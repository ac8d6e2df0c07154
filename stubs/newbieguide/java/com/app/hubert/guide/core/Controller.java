// Stand-in for NewbieGuide's Controller (com.app.hubert.guide.core): lays the guide's pages one after
// another over the activity's window (dimmed, with the highlights cut out) and remembers per label
// that the guide was shown.
package com.app.hubert.guide.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;
import com.app.hubert.guide.model.HighLight;

import java.util.List;

public class Controller {

    private final Activity activity;
    private final List<GuidePage> pages;
    private final String label;
    private final OnGuideChangedListener listener;
    private final SharedPreferences preferences;
    private FrameLayout overlay;
    private int index = -1;

    public Controller(Activity activity, List<GuidePage> pages, String label, OnGuideChangedListener listener) {
        this.activity = activity;
        this.pages = pages;
        this.label = label;
        this.listener = listener;
        this.preferences = activity.getSharedPreferences("NewbieGuide", Context.MODE_PRIVATE);
    }

    /** Shows the first page, unless the guide of this label was shown before or is showing. */
    public void show() {
        if (overlay != null || pages.isEmpty() || preferences.getBoolean(label, false)) return;
        preferences.edit().putBoolean(label, true).apply();
        overlay = new GuideLayout(activity);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(overlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showPage(0);
        if (listener != null) listener.onShowed(this);
    }

    /** Goes on to the next page, or removes the guide after the last one. */
    public void showNextPage() {
        if (index + 1 < pages.size()) showPage(index + 1);
        else remove();
    }

    public void remove() {
        if (overlay == null) return;
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        overlay = null;
        if (listener != null) listener.onRemoved(this);
    }

    private void showPage(int index) {
        this.index = index;
        GuidePage page = pages.get(index);
        overlay.removeAllViews();
        if (page.getLayoutRes() != 0) LayoutInflater.from(activity).inflate(page.getLayoutRes(), overlay, true);
        for (int id : page.getNextIds()) {
            View view = overlay.findViewById(id);
            if (view != null) view.setOnClickListener(v -> showNextPage());
        }
        overlay.setOnClickListener(page.isEverywhereCancelable() ? v -> showNextPage() : null);
        overlay.setClickable(true);
        overlay.invalidate();
    }

    @SuppressLint("ViewConstructor")
    private class GuideLayout extends FrameLayout {

        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);

        GuideLayout(Context context) {
            super(context);
            setWillNotDraw(false);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(0xB2000000);
            int[] origin = new int[2];
            getLocationInWindow(origin);
            for (HighLight highLight : pages.get(index).getHighLights()) {
                RectF rect = highLight.getRectF();
                rect.offset(-origin[0], -origin[1]);
                // This stub draws every highlight as this rounded rectangle and ignores the shape;
                // the library draws the shape asked for: circle, oval, rectangle or round
                // rectangle.
                float radius = Math.min(rect.width(), rect.height()) / 4;
                canvas.drawRoundRect(rect, radius, radius, clear);
            }
            canvas.restoreToCount(layer);
        }
    }
}
