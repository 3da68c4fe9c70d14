package com.ellalia.launcher10.metroui.listener;

import android.view.MotionEvent;
import android.view.View;

// Windows tile press feedback: the tile tilts toward the finger, or is pushed in when pressed near its centre.
// It never consumes the touch, so clicks and long clicks still reach the tile.
public class TileTouchListener implements View.OnTouchListener {

    private static final float MAX_TILT = 10f;
    private static final float PRESSED_SCALE = 0.97f;
    private static final int RELEASE_DURATION = 120;

    private View mView;
    private int mSingleTileSize;

    public TileTouchListener(View view, int singleTileSize) {
        mView = view;
        mSingleTileSize = singleTileSize;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int width = mView.getWidth();
        int height = mView.getHeight();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A touch outside the tile, or a tile not laid out yet, springs back; the zero
                // check also keeps the division below from dividing by zero.
                if (width == 0 || height == 0 || event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                    release();
                    break;
                }
                // touch position in the tile, from -1 to 1 around its centre
                float dx = (event.getX() + v.getLeft() - mView.getLeft()) / width * 2 - 1;
                float dy = (event.getY() + v.getTop() - mView.getTop()) / height * 2 - 1;
                // Cancelled first so a running release animation does not undo the new pose.
                mView.animate().cancel();
                mView.setPivotX(width / 2f);
                mView.setPivotY(height / 2f);
                // The central 30% of width and height presses the tile in instead of tilting it.
                if (Math.abs(dx) < 0.3f && Math.abs(dy) < 0.3f) {
                    mView.setRotationX(0);
                    mView.setRotationY(0);
                    mView.setScaleX(PRESSED_SCALE);
                    mView.setScaleY(PRESSED_SCALE);
                } else {
                    // wide and large tiles tilt no more than small ones
                    float factor = mSingleTileSize > 0 ? Math.min(1f, 2f * mSingleTileSize / Math.max(width, height)) : 1f;
                    // A far camera keeps the tilt from looking stretched; scaling by density keeps
                    // it alike across screens.
                    mView.setCameraDistance(mView.getResources().getDisplayMetrics().density * 8000);
                    mView.setRotationX(-dy * MAX_TILT * factor);
                    mView.setRotationY(dx * MAX_TILT * factor);
                    mView.setScaleX(1);
                    mView.setScaleY(1);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        return false;
    }

    private void release() {
        mView.animate().rotationX(0).rotationY(0).scaleX(1).scaleY(1).setDuration(RELEASE_DURATION).start();
    }
}
