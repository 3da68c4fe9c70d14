/*
 * An AppWidgetHost that has each hosted widget's view built as a LauncherAppWidgetHostView instead
 * of the framework's default view.
 */
package com.ellalia.launcher10.metroui.helper;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.ellalia.launcher10.metroui.view.LauncherAppWidgetHostView;

public class LauncherAppWidgetHost extends AppWidgetHost {

    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        // The framework binds the widget id and provider to the returned view after this returns.
        return new LauncherAppWidgetHostView(context);
    }
}
