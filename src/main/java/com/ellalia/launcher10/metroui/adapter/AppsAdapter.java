/*
 * Lists apps one per row. Every row is built by the static getAppView, which
 * AppsWithHeadersAdapter also uses for its app rows. The list passed in is kept as the same
 * reference, so changes the caller makes show after notifyDataSetChanged. Item ids are simply
 * positions.
 */
package com.ellalia.launcher10.metroui.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ellalia.launcher10.metroui.model.App;

import java.util.ArrayList;

public class AppsAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<App> mApps;

    public AppsAdapter(Context context, ArrayList<App> apps) {
        mContext = context;
        mApps = apps;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAppView(mContext, mApps.get(position), convertView, parent);
    }

    // inflates the app's row layout (or reuses convertView if it is one) and binds the app to it
    static View getAppView(Context context, App app, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled view is reused only when its id matches the app's view id. Apps with another
        // layout get a fresh inflation, so they are never bound into the wrong layout.
        if (v == null || v.getId() != app.getViewId()) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(app.getLayoutRes(), parent, false);
        }
        // Preferences are read on every bind, so a changed setting shows the next time a row is
        // drawn.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When default_color is unset, "#038387" is used. Color.parseColor throws
        // IllegalArgumentException for a stored string it cannot parse.
        app.updateView(context, v, prefs.getBoolean("transparent_tiles", false), Color.parseColor(prefs.getString("default_color", "#038387")), prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true), prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true), prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
        return v;
    }
}
