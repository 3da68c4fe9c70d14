/*
 * When enabled, draws a slice of a screen-sized wallpaper bitmap behind the tile's children,
 * picked by where the tile sits on screen, so the tile looks cut out of the wallpaper. The bitmap
 * and the id it was made from are static and shared by all TileViews. setShowWallpaper refreshes
 * them and onDraw only reads them. A view-tree scroll listener, registered only while attached,
 * redraws the tile on any scroll, because its screen position can change without the tile itself
 * being invalidated.
 */
package com.ellalia.launcher10.metroui.view;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

// The tile's frame. With the "tile_wallpaper" background style it draws the part of the wallpaper that lies behind it on screen.
public class TileView extends RelativeLayout {

    /**
     * Shared by every tile; null when no wallpaper could be rendered, in which case onDraw adds
     * nothing.
     */
    private static Bitmap sWallpaper;
    /**
     * Starts at a value the pre-N branch's -1 never equals, so the first call renders even there.
     * Below API 24 the id is then always -1, so the bitmap is made once per process.
     */
    private static int sWallpaperId = -2;

    private boolean mShowWallpaper = false;
    /**
     * Reused on every frame so onDraw allocates nothing.
     */
    private final int[] mLocation = new int[2];
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    private ViewTreeObserver.OnScrollChangedListener mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            invalidate();
        }
    };

    public TileView(Context context) {
        super(context);
    }

    public TileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShowWallpaper(boolean show) {
        if (show) {
            // the wallpaper is checked for changes when the tile is bound, not on every frame
            getWallpaper(getContext());
        }
        if (mShowWallpaper != show) {
            mShowWallpaper = show;
            // With setWillNotDraw(true) the framework can skip this view's onDraw while the
            // wallpaper is off.
            setWillNotDraw(!show);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(mScrollListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removed before the superclass detaches, while getViewTreeObserver still returns the
        // observer the listener was added to.
        getViewTreeObserver().removeOnScrollChangedListener(mScrollListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowWallpaper) {
            return;
        }
        Bitmap wallpaper = sWallpaper;
        if (wallpaper != null) {
            getLocationOnScreen(mLocation);
            // The source is the tile's screen bounds in the screen-sized bitmap, copied at 1:1. A
            // 200x200 tile at screen (40, 600) takes the region (40,600)-(240,800).
            mSrc.set(mLocation[0], mLocation[1], mLocation[0] + getWidth(), mLocation[1] + getHeight());
            mDst.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(wallpaper, mSrc, mDst, null);
        }
    }

    // the wallpaper, centre-cropped to the screen, made again when the wallpaper changes
    private static Bitmap getWallpaper(Context context) {
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            // Below API 24 there is no wallpaper id, so every wallpaper gets -1.
            int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM) : -1;
            if (id != sWallpaperId) {
                sWallpaperId = id;
                // Cleared first, so a wallpaper that can't be drawn (no drawable, or a zero size)
                // does not leave the previous one's bitmap in place.
                sWallpaper = null;
                Drawable drawable = wallpaperManager.getDrawable();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int width = metrics.widthPixels, height = metrics.heightPixels;
                if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    // The larger ratio makes the drawable cover the screen on both axes. On a
                    // 1080x1920 screen a 2160x1920 wallpaper gives ratios 0.5 and 1.0, so the
                    // scale is 1.0; the bounds then run from -540 to 1620 across, putting the
                    // middle 1080 columns on screen.
                    float scale = Math.max((float) width / drawable.getIntrinsicWidth(), (float) height / drawable.getIntrinsicHeight());
                    int scaledWidth = Math.round(drawable.getIntrinsicWidth() * scale);
                    int scaledHeight = Math.round(drawable.getIntrinsicHeight() * scale);
                    sWallpaper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    drawable.setBounds((width - scaledWidth) / 2, (height - scaledHeight) / 2, (width + scaledWidth) / 2, (height + scaledHeight) / 2);
                    drawable.draw(new Canvas(sWallpaper));
                }
            }
        } catch (SecurityException | OutOfMemoryError e) {
            sWallpaper = null;
        }
        return sWallpaper;
    }
}
