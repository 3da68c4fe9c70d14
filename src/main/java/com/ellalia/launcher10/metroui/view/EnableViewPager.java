/*
 * Wraps a ViewPager so that one flag, true at first and read on every touch event, decides whether
 * touches reach its paging logic.
 */
package com.ellalia.launcher10.metroui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

// A ViewPager whose swiping can be turned off; setCurrentItem still works while it is.
public class EnableViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public EnableViewPager(Context context) {
        super(context);
    }

    public EnableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so while paging is off the superclass never sees the event: the
        // pager neither takes drags away from its children nor starts a swipe.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
