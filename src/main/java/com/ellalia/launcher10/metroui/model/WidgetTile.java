/*
 * A start-screen tile that hosts an Android app widget by keeping its widget id and provider info.
 * The id and info are parcelled after the base tile fields. updateView either shows the provider's
 * preview image when the tile is a folder thumbnail, or lazily builds a host view through
 * createView and places it in the tile's widget wrapper, sized from the tile rectangle.
 * setupResizeButton and resize derive the same size bounds from the provider's minimum resize
 * size, so the button icon matches the step resize will take next. restore drops the cached host
 * view so the next updateView rebuilds it, and onDeleted releases the widget id from the host.
 */
package com.ellalia.launcher10.metroui.model;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.LauncherAppWidgetHost;
import com.ellalia.launcher10.metroui.view.LauncherAppWidgetHostView;
import com.ellalia.launcher10.metroui.view.TileView;

import java.util.List;

public class WidgetTile extends Tile {

    /**
     * Id allocated by the widget host; getContentValues persists it and onDeleted frees it.
     */
    private int mWidgetId;
    private AppWidgetProviderInfo mWidgetInfo;
    /**
     * Cached across updateView calls and re-parented as needed; null until createView succeeds or
     * after restore.
     */
    private LauncherAppWidgetHostView mHostView;

    public WidgetTile(int widgetId, AppWidgetProviderInfo widgetInfo, int x, int y, int width, int height) {
        super(x, y, width, height);
        this.mWidgetId = widgetId;
        this.mWidgetInfo = widgetInfo;
    }

    public WidgetTile(int widgetId, AppWidgetProviderInfo widgetInfo, Integer color, int x, int y, int width, int height) {
        super(color, x, y, width, height);
        this.mWidgetId = widgetId;
        this.mWidgetInfo = widgetInfo;
    }

    /**
     * Reads in the exact order writeToParcel writes: base tile fields, then the id, then the
     * provider info.
     */
    protected WidgetTile(Parcel in) {
        super(in);
        mWidgetId = in.readInt();
        mWidgetInfo = in.readParcelable(AppWidgetProviderInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mWidgetId);
        dest.writeParcelable(mWidgetInfo, flags);
    }

    @NonNull
    @Override
    public String getTileType() {
        return "Widget";
    }

    public int getWidgetId() {
        return mWidgetId;
    }

    public void setWidgetId(int widgetId) {
        this.mWidgetId = widgetId;
    }

    public AppWidgetProviderInfo getWidgetInfo() {
        return mWidgetInfo;
    }

    public void setWidgetInfo(AppWidgetProviderInfo widgetInfo) {
        this.mWidgetInfo = widgetInfo;
    }

    public LauncherAppWidgetHostView getHostView() {
        return mHostView;
    }

    /**
     * Does nothing when the provider info or host is null, leaving mHostView unchanged, so callers
     * must check it for null afterwards. The tag lets code holding only the view find this tile.
     */
    public void createView(final StartScreen startScreen, LauncherAppWidgetHost appWidgetHost) {
        if (mWidgetInfo != null && appWidgetHost != null) {
            mHostView = (LauncherAppWidgetHostView)appWidgetHost.createView(startScreen.getActivity(), getWidgetId(), mWidgetInfo);
            mHostView.setAppWidget(getWidgetId(), mWidgetInfo);
            mHostView.setTag(this);
        }
    }

    @Override
    public int resolveColor(int defaultColor, boolean transparentTiles, int tileTransparency, boolean widgetsBackground, String backgroundStyle) {
        // With widget backgrounds off the tile is fully transparent, whatever the other color
        // settings say.
        if (!widgetsBackground) {
            return Color.TRANSPARENT;
        } else {
            return super.resolveColor(defaultColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);
        }
    }

    /**
     * Always true: all the details the tile needs are held in mWidgetInfo.
     */
    @Override
    public boolean hasLoadedDetails() {
        return true;
    }

    @Override
    public void updateView(final StartScreen startScreen, int singleTileSize, final View view, String backgroundStyle, boolean transparentTiles, int defaultColor, int tileTransparency, boolean overrideIcon, boolean colored, boolean coloredSystem, boolean overrideColor, boolean useAppColor, boolean useIconColor, boolean widgetsBackground) {
        super.updateView(startScreen, singleTileSize, view, backgroundStyle, transparentTiles, defaultColor, tileTransparency, overrideIcon, colored, coloredSystem, overrideColor, useAppColor, useIconColor, widgetsBackground);
        TileView tile = (TileView)view.findViewById(R.id.tile);
        RelativeLayout widgetWrapper = (RelativeLayout)view.findViewById(R.id.widgetWrapper);
        final TextView label = (TextView) view.findViewById(R.id.label);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);

        if (label != null) {
            label.setVisibility(View.GONE);
        }

        // The wallpaper effect is turned off as well when widget backgrounds are off, matching the
        // transparent color from resolveColor.
        if (tile != null && !widgetsBackground) {
            tile.setShowWallpaper(false);
        }

        if (isFolderThumbnail()) {

            if (icon != null) {
                // Lollipop and later load the preview through the provider info; older versions
                // resolve the provider package's resources and load previewImage at high density,
                // and any failure there leaves the icon empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    icon.setImageDrawable(mWidgetInfo.loadPreviewImage(startScreen.getActivity(), DisplayMetrics.DENSITY_HIGH));
                } else {
                    try {
                        Resources resource = startScreen.getActivity().getPackageManager().getResourcesForApplication(mWidgetInfo.provider.getPackageName());
                        icon.setImageDrawable(resource.getDrawableForDensity(mWidgetInfo.previewImage, DisplayMetrics.DENSITY_HIGH));
                    } catch (Exception e) {
                        icon.setImageDrawable(null);
                    }
                }
                icon.setVisibility(View.VISIBLE);
            }


            // Emptying the wrapper detaches the host view, so it is free to be re-attached when
            // the tile is shown normally again.
            if (widgetWrapper != null) {
                widgetWrapper.setVisibility(View.GONE);
                widgetWrapper.removeAllViews();
            }
        } else {
            if (icon != null) {
                icon.setVisibility(View.GONE);
            }
            if (widgetWrapper != null) {
                // Lazy creation: the host view is only built the first time the tile is shown
                // outside a folder thumbnail.
                if (mHostView == null) {
                    createView(startScreen, startScreen.getAppWidgetHost());
                }
                if (mHostView != null) {
                    // Only re-attaches when the host view is not already in this wrapper, so
                    // repeated updates skip the listener and sizing work. A view can have only one
                    // parent, so it must leave its old parent before addView or Android throws an
                    // IllegalStateException.
                    if (mHostView.getParent() == null || !mHostView.getParent().equals(widgetWrapper)) {
                        if (mHostView.getParent() != null) {
                            ((ViewGroup)mHostView.getParent()).removeView(mHostView);
                        }
                        widgetWrapper.removeAllViews();
                        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        l.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        widgetWrapper.addView(mHostView, l);

                        // The widget's own view gets the long press, so it is routed here to
                        // select the tile when edit mode is active or start edit mode otherwise.
                        // Returning true consumes the event.
                        mHostView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                if (startScreen.isEditMode(true)) {
                                    if (startScreen.isEditMode()) {
                                        startScreen.selectEditModeTile(view, WidgetTile.this);
                                    }
                                } else {
                                    startScreen.startEditMode(view, WidgetTile.this);
                                }
                                return true;
                            }
                        });

                        // Size in pixels is the tile rectangle in tiles times the single tile
                        // size, passed as both minimum and maximum. For example, a 4 by 2
                        // rectangle with 100 pixel tiles gives 400 by 200.
                        Rect widgetRect = getRect(startScreen.getNumTileColumns());
                        mHostView.updateAppWidgetSize(null,
                                widgetRect.width() * startScreen.getSingleTileSize(),
                                widgetRect.height() * startScreen.getSingleTileSize(),
                                widgetRect.width() * startScreen.getSingleTileSize(),
                                widgetRect.height() * startScreen.getSingleTileSize());
                        mHostView.requestLayout();

                    }
                } else {
                    // No host view could be made, so the wrapper is emptied and left visible
                    // without content.
                    widgetWrapper.removeAllViews();
                }
                widgetWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns false only when the installed provider list is non-empty and no provider shares this
     * widget's package, or this widget's provider is null. A null widget info, an empty or null
     * list, and any exception all give true.
     */
    @Override
    public boolean isAppInstalled(Context context) {
        try {
            if (mWidgetInfo != null) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                List<AppWidgetProviderInfo> appWidgetInfoList = appWidgetManager.getInstalledProviders();
                if (appWidgetInfoList != null && appWidgetInfoList.size() > 0) {
                    boolean foundPackage = false;
                    if (mWidgetInfo.provider != null) {
                        String packageName = mWidgetInfo.provider.getPackageName();
                        if (packageName != null) {
                            for (AppWidgetProviderInfo appWidgetProviderInfo : appWidgetInfoList) {
                                String widgetPackageName = appWidgetProviderInfo.provider.getPackageName();
                                if (appWidgetProviderInfo.provider != null) {
                                    widgetPackageName = appWidgetProviderInfo.provider.getPackageName();
                                }
                                if (packageName.equals(widgetPackageName)) {
                                    foundPackage = true;
                                    break;
                                }
                            }
                        }
                    }
                    return foundPackage;
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return true;
    }

    @Override
    public void restore(StartScreen startScreen) {
        mHostView = null;
    }

    @Override
    public void setupResizeButton(Context context, ImageButton buttonResize, int numTileColumns, int singleTileSize) {
        try {
            if (mWidgetInfo != null) {
                Resources r = context.getResources();

                // Converts the provider's minimum resize size from dp to pixels, then rounds it to
                // whole tiles. For example, 110dp at density 2 is 220 pixels, and with 100 pixel
                // tiles that rounds to 2 tiles.
                float minPixelW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidgetInfo.minResizeWidth, r.getDisplayMetrics());
                float minPixelH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidgetInfo.minResizeHeight, r.getDisplayMetrics());

                int minColumnsWidth = Math.round(minPixelW / singleTileSize);
                int minColumnsHeight = Math.round(minPixelH / singleTileSize);

                // Largest width is capped at the column count, but largest height starts at the
                // column count and can only grow. With 6 columns and a minimum height of 8 tiles,
                // it becomes 8.
                int largestWidth = numTileColumns;
                int largestHeight = numTileColumns;
                if (largestWidth < minColumnsWidth) {
                    largestWidth = minColumnsWidth;
                }
                if (largestWidth > numTileColumns) {
                    largestWidth = numTileColumns;
                }
                if (largestHeight < minColumnsHeight) {
                    largestHeight = minColumnsHeight;
                }

                // The smallest size starts at 2 tiles and is raised to the provider minimum; a
                // width above 5 then drops to 4 and a height above 3 drops to 2. A minimum height
                // of 4 tiles thus gives a smallest height of 2.
                int smallestWidth = 2;
                int smallestHeight = 2;
                if (smallestWidth < minColumnsWidth) {
                    smallestWidth = minColumnsWidth;
                }
                if (smallestWidth > numTileColumns) {
                    smallestWidth = numTileColumns;
                }
                if (smallestHeight < minColumnsHeight) {
                    smallestHeight = minColumnsHeight;
                }
                if (smallestWidth > 5) {
                    smallestWidth = 4;
                }
                if (smallestHeight > 3) {
                    smallestHeight = 2;
                }

                //auto-width widgets aren't resizable on width
                if (isAutoWidth() && smallestWidth < numTileColumns) {
                    smallestWidth = numTileColumns;
                }

                TypedArray a = null;

                int padding = Math.round(context.getResources().getDimension(R.dimen.tile_button_padding));

                // Mirrors the choice in resize: shrink the height when it is above its minimum and
                // the tile is square, already at minimum width, or the minimum width exceeds the
                // minimum height by more than one; otherwise shrink the width; otherwise offer
                // growth if any range exists; otherwise hide the button.
                if ((this.getHeight() > smallestHeight) && ((this.getWidth() == this.getHeight()) || (this.getWidth() <= smallestWidth || (minColumnsWidth > minColumnsHeight + 1)))) { //next resize step reduces the height
                    a = context.getTheme().obtainStyledAttributes(new int[] { R.attr.drawableIconResizeSmaller });
                } else if (this.getWidth() > smallestWidth && !isAutoWidth()) {
                    a = context.getTheme().obtainStyledAttributes(new int[] { R.attr.drawableIconResizeNarrower });
                    // The narrower icon uses its own smaller padding value instead of the default
                    // one.
                    padding = Math.round(r.getDimension(R.dimen.tile_button_padding_small));
                } else if ((smallestWidth != largestWidth && !isAutoWidth()) || (smallestHeight != largestHeight)) {
                    a = context.getTheme().obtainStyledAttributes(new int[] { R.attr.drawableIconResizeLarger });
                } else {
                    buttonResize.setVisibility(View.GONE);
                }

                if (a != null) {
                    // Falls back to the smaller icon when the theme attribute resolves to nothing;
                    // the TypedArray is recycled right after reading.
                    int resIconResize = a.getResourceId(0, R.drawable.ic_resize_smaller_24dp);
                    a.recycle();
                    buttonResize.setImageResource(resIconResize);
                    buttonResize.setPadding(padding, padding, padding, padding);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Applies one step per call: a tile at its smallest size jumps to the largest, and any other
     * tile shrinks by one step. The bounds are computed the same way as in setupResizeButton.
     */
    @Override
    public void resize(StartScreen startScreen) {
        if (mWidgetInfo != null) {
            Resources r = startScreen.getActivity().getResources();

            float minPixelW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidgetInfo.minResizeWidth, r.getDisplayMetrics());
            float minPixelH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mWidgetInfo.minResizeHeight, r.getDisplayMetrics());

            int minColumnsWidth = Math.round(minPixelW / startScreen.getSingleTileSize());
            int minColumnsHeight = Math.round(minPixelH / startScreen.getSingleTileSize());

            int largestWidth = startScreen.getNumTileColumns();
            int largestHeight = startScreen.getNumTileColumns();
            if (largestWidth < minColumnsWidth) {
                largestWidth = minColumnsWidth;
            }
            if (largestWidth > startScreen.getNumTileColumns()) {
                largestWidth = startScreen.getNumTileColumns();
            }
            if (largestHeight < minColumnsHeight) {
                largestHeight = minColumnsHeight;
            }

            int newWidth = getWidth();
            int newHeight = getHeight();

            int smallestWidth = 2;
            int smallestHeight = 2;
            if (smallestWidth < minColumnsWidth) {
                smallestWidth = minColumnsWidth;
            }
            if (smallestWidth > startScreen.getNumTileColumns()) {
                smallestWidth = startScreen.getNumTileColumns();
            }
            if (smallestHeight < minColumnsHeight) {
                smallestHeight = minColumnsHeight;
            }
            if (smallestWidth > 5) {
                smallestWidth = 4;
            }
            if (smallestHeight > 3) {
                smallestHeight = 2;
            }

            //auto-width widgets aren't resizable on width
            if (isAutoWidth() && smallestWidth < startScreen.getNumTileColumns()) {
                smallestWidth = startScreen.getNumTileColumns();
            }

            // The loop starts from the larger of the two largest dimensions so every square size
            // down to 1 or 2 is tried.
            int startAt;
            if (largestHeight > largestWidth) {
                startAt = largestHeight;
            } else {
                startAt = largestWidth;
            }
            // At or below the smallest size on both axes the cycle wraps back to the largest size.
            if ((this.getWidth() <= smallestWidth && this.getHeight() <= smallestHeight)) {
                newWidth = largestWidth;
                newHeight = largestHeight;
            } else if (minColumnsWidth <= minColumnsHeight + 1) {
                // Tries square sizes i, i minus 2 and so on, each clamped to the bounds, and at
                // each step reduces the height if it is above the candidate, else the width,
                // stopping at the first change. With 6 columns and 2-tile minimums, a 6 by 6 tile
                // goes to 6 by 4, then 4 by 4, then 4 by 2, then 2 by 2, and then wraps back to 6
                // by 6.
                for (int i = startAt; i > 0; i -= 2) {

                    int checkH = i;
                    int checkW = i;

                    if (checkW < smallestWidth) {
                        checkW = smallestWidth;
                    }
                    if (checkW > largestWidth) {
                        checkW = largestWidth;
                    }
                    if (checkH < smallestHeight) {
                        checkH = smallestHeight;
                    }
                    if (this.getHeight() > checkH) {
                        newHeight = checkH;
                    } else if (this.getWidth() > checkW) {
                        newWidth = checkW;
                    }
                    if (newWidth < smallestWidth) {
                        newWidth = smallestWidth;
                    }
                    if (newWidth > largestWidth) {
                        newWidth = largestWidth;
                    }
                    if (newHeight < smallestHeight) {
                        newHeight = smallestHeight;
                    }

                    if (newWidth != this.getWidth() || newHeight != this.getHeight()) {
                        break;
                    }
                }
            } else {
                // When the minimum width exceeds the minimum height by more than one, the height
                // drops by 2 tiles until it reaches its minimum, then the width does.
                if (this.getHeight() > smallestHeight) {
                    newHeight = this.getHeight() - 2;
                } else if (this.getWidth() > smallestWidth) {
                    newWidth = this.getWidth() - 2;
                }
            }

            // Final clamp, since the jump-to-largest and subtract-2 paths are not clamped on their
            // own.
            if (newWidth < smallestWidth) {
                newWidth = smallestWidth;
            }

            if (newWidth > largestWidth) {
                newWidth = largestWidth;
            }

            if (newHeight < smallestHeight) {
                newHeight = smallestHeight;
            }

            // Auto-width tiles keep their width; only the height changes.
            if (!isAutoWidth()) {
                setWidth(newWidth);
            }

            setHeight(newHeight);

            // Tells the widget its new size, only when a host view exists.
            if (mHostView != null) {
                Rect widgetRect = getRect(startScreen.getNumTileColumns());
                mHostView.updateAppWidgetSize(null,
                        widgetRect.width() * startScreen.getSingleTileSize(),
                        widgetRect.height() * startScreen.getSingleTileSize(),
                        widgetRect.width() * startScreen.getSingleTileSize(),
                        widgetRect.height() * startScreen.getSingleTileSize());
                mHostView.requestLayout();
            }
        }
    }

    @Override
    public ContentValues getContentValues(boolean saveId) {
        ContentValues values = super.getContentValues(saveId);
        // The widget id is stored as a string in the "intent" column.
        values.put("intent", "" + mWidgetId);
        return values;
    }

    @Override
    public void onDeleted(StartScreen startScreen) {
        if (startScreen.getAppWidgetHost() != null) {
            // Frees the id in the host so the widget stops being bound; skipped when there is no
            // host.
            startScreen.getAppWidgetHost().deleteAppWidgetId(mWidgetId);
        }
    }
}
