/*
 * An App built with a null ResolveInfo that reports its details as already loaded, supplies the
 * divider view id and layout, and does nothing in updateView, so the tile-styling flags passed
 * there have no effect.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.ellalia.launcher10.metroui.R;

public class AppDivider extends App {


    public AppDivider() {
        super((ResolveInfo) null);
    }


    @Override
    public boolean hasLoadedDetails() { return true; }


    @Override
    public int getViewId() { return R.id.list_app_divider; }


    @Override
    public int getLayoutRes() { return R.layout.list_app_divider; }


    @Override
    public void updateView(Context context, View view, boolean transparentTiles, int defaultTileColor, boolean overrideIcon, boolean colored, boolean coloredSystem, boolean overrideColor, boolean useAppColor, boolean useIconColor) { }
}
