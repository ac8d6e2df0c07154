package com.dortaria.android.library.recyclerview.utils;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Makes a RecyclerView scroll one page at a time.
 */
public class PagingScrollHelper {

    private final PagerSnapHelper snapHelper = new PagerSnapHelper();

    public void setUpRecycleView(RecyclerView recyclerView) {
        snapHelper.attachToRecyclerView(recyclerView);
    }
}
