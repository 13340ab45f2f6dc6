/*
 * A ListView that measures itself tall enough for every row, so a surrounding scroll container
 * does the scrolling.
 */
package com.elderen.android.sdk.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list as tall as all its rows, for a list inside a scrolling screen: it never scrolls itself.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge limit makes ListView measure all its rows and take their total
        // height. The size is shifted right by two because MeasureSpec keeps the mode in the top
        // two bits.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
