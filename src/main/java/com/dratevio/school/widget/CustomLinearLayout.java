/*
 * Lets a caller freeze a layout's children: while the flag is set, each touch is taken before any
 * child sees it, and this layout then consumes it.
 */
package com.dratevio.school.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that can swallow every touch meant for its children while mIsIntercept is set.
 */
public class CustomLinearLayout extends LinearLayout {
    private boolean mIsIntercept = false;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmIsIntercept(boolean mIsIntercept) {
        this.mIsIntercept = mIsIntercept;
    }

    /**
     * Returning true hands the gesture to this view's onTouchEvent, which also returns true. With
     * the flag clear, both methods fall back to LinearLayout.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mIsIntercept || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mIsIntercept || super.onTouchEvent(event);
    }
}
