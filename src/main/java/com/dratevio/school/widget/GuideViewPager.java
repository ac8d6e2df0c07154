/*
 * A ViewPager that passes each event reaching onTouchEvent through a GestureDetector before normal
 * paging. A single tap is reported to the listener with the current page index. A fling records
 * its horizontal direction in a flag that callers read through isNext. Taps go to the listener
 * only when one has been set.
 */
package com.dratevio.school.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

public class GuideViewPager extends ViewPager {
    /**
     * True after a fling whose start X is greater than its end X, and false after one moving the
     * other way. A fling with no horizontal change leaves it as it was.
     */
    private boolean isNext;
    private GestureDetector gestureDetector;

    public void setOnClickGuideViewListener(OnClickGuideViewListener onClickGuideViewListener) {
        this.onClickGuideViewListener = onClickGuideViewListener;
    }

    private OnClickGuideViewListener onClickGuideViewListener;

    public GuideViewPager(@NonNull Context context) {
        super(context);
        init();
    }

    public GuideViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if(onClickGuideViewListener != null){
                    onClickGuideViewListener.onClick(getCurrentItem());
                    return true;
                }else {
                    return super.onSingleTapUp(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Example: start raw X 300 and end 100 gives 200 > 0, a leftward fling, so isNext
                // becomes true.
                if (e1.getRawX() - e2.getRawX() > 0) {//向左滑
                    isNext = true;
                    return true;
                }
                if (e1.getRawX() - e2.getRawX() < 0) {//向右滑
                    isNext = false;
                }
                return true;
            }
        });
    }

    public boolean isNext() {
        return isNext;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector only observes here and its result is ignored, so super still receives the
        // same event and paging keeps working.
        gestureDetector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }

    public interface OnClickGuideViewListener {
        void onClick(int position);
    }
}
