/*
 * Hosts one app widget for the launcher, adds a long-press detector on top of the widget's own
 * touch handling, and lets outside code observe drawing and updates. A press starts in
 * onInterceptTouchEvent, which records the down point and schedules mLongTapRunnable after the
 * long-press timeout. Moving past the touch slop, cancelling or releasing removes that runnable,
 * in either touch method. If the runnable fires first, it performs the long click and the matching
 * release is then intercepted. drawChild and updateAppWidget call the base class first and then
 * pass their arguments to the optional listeners.
 */
package com.ellalia.launcher10.metroui.view;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RemoteViews;

import com.ellalia.launcher10.metroui.R;

public class LauncherAppWidgetHostView extends AppWidgetHostView {

    private LayoutInflater mInflater;
    /**
     * Distance in pixels a finger may drift before a press stops counting as a long tap; it is
     * checked on each axis separately.
     */
    private int mTouchSlop;
    /**
     * Set when the base class asks for an error view; the shown code only ever sets it to true, so
     * isError keeps returning true after that.
     */
    private boolean mError;
    private DrawChildListener mDrawChildListener;
    private UpdateAppWidgetListener mUpdateAppWidgetListener;

    public LauncherAppWidgetHostView(Context context) {
        super(context);

        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public boolean isError() {
        return mError;
    }

    @Override
    protected View getErrorView() {
        mError = true;

        // attachToRoot is false so the base class, not the inflater, adds the returned view to
        // this host.
        return mInflater.inflate(R.layout.appwidget_error, this, false);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // The listener gets the base result and that same value is returned, so a listener can
        // draw over the child but cannot change the outcome.
        boolean result = super.drawChild(canvas, child, drawingTime);

        if (mDrawChildListener != null) {
            mDrawChildListener.onDrawChild(result, canvas, child, drawingTime);
        }

        return result;
    }

    @Override
    public void updateAppWidget(RemoteViews remoteViews) {
        // The RemoteViews are applied first, so the listener runs after the widget content has
        // changed.
        super.updateAppWidget(remoteViews);

        if (mUpdateAppWidgetListener != null) {
            mUpdateAppWidgetListener.onUpdateAppWidget(remoteViews);
        }
    }

    /**
     * Tap state shared by both touch methods and the runnable; all four fields are reset on each
     * ACTION_DOWN.
     */
    private float mTapDownX = 0;
    private float mTapDownY = 0;
    private boolean mTapCancelled = false;
    private boolean mDoneLongTap = false;

    private Runnable mLongTapRunnable = new Runnable() {
        public void run() {
            // mTapCancelled is checked again because a cancel may come between scheduling and
            // running; mDoneLongTap is set only if a long-click handler consumed the click.
            if (!mTapCancelled && performLongClick()) {
                mDoneLongTap = true;
            }
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // With a slop of 8, a drift of dx = 5, dy = -9 cancels the long tap, because |dy|
                // exceeds 8.
                float dx = event.getX() - mTapDownX;
                float dy = event.getY() - mTapDownY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mTapCancelled = true;
                    removeCallbacks(mLongTapRunnable);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release or cancel ends the press, so the pending long tap must not fire
                // afterwards.
                mTapCancelled = true;
                removeCallbacks(mLongTapRunnable);
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mTapDownX = event.getX();
                mTapDownY = event.getY();
                mTapCancelled = false;
                mDoneLongTap = false;
                // The runnable runs on this view's UI thread after the timeout, unless a later
                // event removes it first.
                postDelayed(mLongTapRunnable, ViewConfiguration.getLongPressTimeout());
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - mTapDownX;
                float dy = event.getY() - mTapDownY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mTapCancelled = true;
                    removeCallbacks(mLongTapRunnable);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                mTapCancelled = true;
                removeCallbacks(mLongTapRunnable);
                break;
            case MotionEvent.ACTION_UP: {
                // A release that was already cancelled needs no cleanup; otherwise a release
                // before the timeout removes the pending runnable and passes on as a normal tap.
                if (!mTapCancelled) {
                    if (mDoneLongTap) {
                        // Consume the release after a long tap so the widget doesn't also get a click
                        return true;
                    }
                    removeCallbacks(mLongTapRunnable);
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    public DrawChildListener getOnDrawChildListener() {
        return mDrawChildListener;
    }

    public void setOnDrawChildListener(DrawChildListener listener) {
        mDrawChildListener = listener;
    }

    public UpdateAppWidgetListener getOnUpdateAppWidgetListener() {
        return mUpdateAppWidgetListener;
    }

    public void setOnUpdateAppWidgetListener(UpdateAppWidgetListener listener) {
        mUpdateAppWidgetListener = listener;
    }

    public interface DrawChildListener {
        void onDrawChild(boolean result, Canvas canvas, View child, long drawingTime);
    }

    public interface UpdateAppWidgetListener {
        void onUpdateAppWidget(RemoteViews remoteViews);
    }
}
