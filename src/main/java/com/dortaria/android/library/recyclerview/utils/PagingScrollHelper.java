package com.dortaria.android.library.recyclerview.utils;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes a RecyclerView scroll one page at a time.
 */
public class PagingScrollHelper {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    public void setUpRecycleView(RecyclerView recyclerView) {
        // A view set up again (a screen's initView on a new intent) drops its earlier helper's fling listener first.
        recyclerView.setOnFlingListener(null);
        snapHelper.attachToRecyclerView(recyclerView);
    }
}
