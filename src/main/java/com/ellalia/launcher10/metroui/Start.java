/*
 * Runs the launcher's home activity: a view pager whose pages are one or more StartScreen
 * fragments of pinned tiles, followed by an AllApps fragment, plus an edit mode where tiles are
 * selected, dragged, dropped or grouped into folders. Touches on the main content drive the drag
 * path: a pending drag view becomes a floating view in startDraggingTile, dragTile moves it and
 * schedules make-space passes on background tasks, and dropTile either merges it into a folder or
 * animates it into the grid and saves the screens. The pager adapter's page count and start screen
 * offset depend on isEditMode(true), so every edit mode change calls notifyDataSetChanged before
 * pages are indexed again. Broadcasts, the widget and shortcut picker and activity results feed
 * new tiles through pinShortcut and the widget binding chain. Live tile data flows from the
 * permission checks through loadLiveTiles into setLiveTiles.
 */
package com.ellalia.launcher10.metroui;

import app.ads.AdConfig;
import app.ads.AdHelper;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalia.launcher10.metroui.adapter.TilesGridAdapter;
import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.helper.LauncherAppWidgetHost;
import com.ellalia.launcher10.metroui.listener.NotificationListener;
import com.ellalia.launcher10.metroui.listener.StartListener;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.LiveTile;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.model.WidgetTile;
import com.ellalia.launcher10.metroui.view.BounceScrollView;
import com.ellalia.launcher10.metroui.view.EnableViewPager;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class Start extends FragmentActivity implements StartListener, AllApps.AllAppsListener, StartScreen.StartScreenListener {

    /**
     * Action that makes the receiver finish this activity and start it again with the intent that
     * first launched it.
     */
    public static final String RESTART_APP_BROADCAST = "com.ellalia.launcher10.metroui.RESTART_APP";
    /**
     * Action that makes the receiver call recreate(), after switching off instance state saving so
     * the new instance starts fresh.
     */
    public static final String RESTART_START_BROADCAST = "com.ellalia.launcher10.metroui.RESTART_START";
    /**
     * Action that makes the receiver simply finish this activity.
     */
    public static final String FINISH_START_BROADCAST = "com.ellalia.launcher10.metroui.FINISH_START";
    /**
     * Action whose intent goes straight to pinShortcut, so it must carry the same extras as a
     * shortcut creation result (shortcut intent, name, icon) or a saved tile_id.
     */
    public static final String ADDED_SHORTCUT_BROADCAST = "com.ellalia.launcher10.metroui.ADD_SHORTCUT";
    // Held only by this app: no other app may send the launcher the broadcasts above or its notifications
    public static final String BROADCAST_PERMISSION = "com.ellalia.launcher10.metroui.permission.BROADCAST";

    /**
     * Request codes handled in onActivityResult: pick and bind both continue in addAppWidget,
     * create finishes in completeAddAppWidget, and create shortcut goes to pinShortcut.
     */
    private static final int REQUEST_CREATE_APPWIDGET = 1;
    private static final int REQUEST_PICK_APPWIDGET = 2;
    private static final int REQUEST_BIND_APPWIDGET = 3;
    private static final int REQUEST_CREATE_SHORTCUT = 4;
    /**
     * Host id given to LauncherAppWidgetHost; every widget id allocated or deleted in this
     * activity belongs to that host.
     */
    private static final int APPWIDGET_HOST_ID = 1;

    /**
     * Read once in onCreate; decides whether the navigation bar size is taken from its width
     * (landscape, bar at the side) or its height.
     */
    private boolean mLandscape;
    /**
     * Usable display size from getSize, which leaves out the system bars; getScreenSize(false)
     * hands out this same object rather than a copy, so callers must not change it.
     */
    private Point mScreenSize = new Point();
    /**
     * Size of the navigation bar strip, worked out in onCreate by comparing usable and real
     * display sizes; it stays 0,0 below Lollipop or when the bar takes no space.
     */
    private Point mNavBarSize = new Point();
    private LauncherAppWidgetHost mAppWidgetHost;
    private AppWidgetManager mAppWidgetManager;
    /**
     * True while the notification access dialog is showing; initLiveTilesPermissions does nothing
     * until it is cleared, which keeps dialogs and permission requests from stacking, and onStart
     * re-checks access when it is set.
     */
    private boolean mPendingNotificationAccess = false;
    /**
     * Last known value of "live tiles enabled and purchased". It starts true so the first onStart
     * with live tiles off counts as a change and clears stale badges.
     */
    private boolean mPrefLiveTiles = true;
    /**
     * Zoom-out animation started by animateTilesOut. Its listener sets this back to null on end or
     * cancel, so a non-null value in onResume means the exit animation is still pending or
     * running.
     */
    private AnimatorSet mTilesAnimOut;
    /**
     * Set just before recreate() so onSaveInstanceState writes nothing; the recreated activity
     * then sees an empty bundle and takes the fresh-start path.
     */
    private boolean mDontSaveInstanceState = false;

    /**
     * Set by onNewIntent and cleared at the end of the next onResume; onStart reads both to pick
     * the entry transition.
     */
    private boolean mIsNewIntent = false;
    /**
     * True unless the new intent had no extras on Marshmallow or later; only then does onStart
     * replay the tile entrance.
     */
    private boolean mIsNewIntentHome = false;
    /**
     * Raw edit mode flag. isEditMode(false) still reports false while start_locked is set, whereas
     * the pager adapter always uses the raw flag.
     */
    private boolean mEditMode = false;
    /**
     * Tile highlighted in edit mode, which is also the tile being dragged; saved as a parcelable
     * so edit mode can be restored after recreation.
     */
    private Tile mEditModeSelectedTile = null;
    /**
     * Tile view that was touched but has not moved yet; the first ACTION_MOVE in the touch
     * listener turns it into a real drag, and any other event clears it.
     */
    private View mTileViewPendingDrag = null;
    /**
     * Floating copy of the dragged tile that sits on the main content layout and is moved by its
     * margins.
     */
    private View mEditModeDraggingTileView = null;
    private boolean mEditModeDraggingTile = false;
    /**
     * Offset from the touch point to the floating view's top-left corner; adding it to every touch
     * coordinate keeps the tile from jumping under the finger.
     */
    private float mDraggingTileOffsetX = 0;
    private float mDraggingTileOffsetY = 0;
    /**
     * Debounce state for make-space passes: the handler and runnable hold the next scheduled pass,
     * LastRun records when the last pass finished, and Async is the running cancellable task that
     * a newer pass cancels.
     */
    private Handler mDraggingTileMakeSpaceHandler = new Handler();
    private Runnable mDraggingTileMakeSpaceRunnable;
    private long mDraggingTileMakeSpaceLastRun = 0;
    private AsyncTask mDraggingTileMakeSpaceAsync;
    /**
     * Auto-scroll state: while a dragged tile is held near the top or bottom of the tiles, the
     * runnable scrolls every 10 ms; LastY is the touch y it was started for and stops the loop
     * once the finger moves.
     */
    private Handler mDragScrollHandler = new Handler();
    private boolean mDragScrollingUp = false;
    private boolean mDragScrollingDown = false;
    private float mDragScrollingLastY = 0;
    private Runnable mDragScrollRunnable;
    /**
     * State for a page change that fires after a dragged tile has been held at a pager edge for
     * one second.
     */
    private Handler mDragViewPagerChangeHandler = new Handler();
    private boolean mDragViewPagerChangePending;
    private Runnable mDragViewPagerChangeRunnable;
    /**
     * Height of the edit mode buttons bar, null until the first layout after startEditMode;
     * dragTile reads it in portrait to raise the lower auto-scroll line.
     */
    private Integer mEditModeButtonsHeight = null;

    private BroadcastReceiver mBroadcastReceiver;
    private SectionsPagerAdapter mPagerAdapter;
    private EnableViewPager mViewPager;

    /**
     * Notification id of the live tiles purchase reminder; the never-show broadcast cancels by
     * this same id.
     */
    public static final int LIVE_TILES_NOTIFICATION = 0;
    /**
     * Request code for the runtime permissions asked for in initLiveTilesPermissions and answered
     * in onRequestPermissionsResult.
     */
    public static final int REQUEST_PERMISSION_LIVE_TILES = 2006;

    /**
     * Sets theme, window flags and screen metrics before super.onCreate, then builds the layout,
     * button handlers, pager and receivers, and last of all reopens edit mode if it was saved.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme must be chosen before super.onCreate and setContentView to take effect; any
        // value other than "light" gives the dark wallpaper theme.
        if (prefs.getString("theme", "dark").equals("light"))
            setTheme(R.style.AppTheme_Start_Light_Wallpaper);
        else
            setTheme(R.style.AppTheme_Start_Wallpaper);

        // Let the window extend behind the system bars
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Orientation
        mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Screen Size
        Display display = getWindowManager().getDefaultDisplay();
        // getSize reports only the area apps may use, without bars such as the navigation bar.
        display.getSize(mScreenSize);
        Point realScreenSize = new Point();
        // The real size includes the system bars; below API 17 the hidden raw size getters are
        // tried by reflection, and any failure leaves the point at 0,0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(realScreenSize);
        else {
            try {
                realScreenSize.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realScreenSize.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception e) {
                // ignore
            }
        }

        // Nav Bar Size
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A narrower usable width means the bar is at the side. Example: real 1920x1080 and
            // usable 1794x1080 give a 126x1080 bar. The height check runs second, so if both sizes
            // differ the bottom bar result wins.
            if (mScreenSize.x < realScreenSize.x) {
                mNavBarSize.x = (realScreenSize.x - mScreenSize.x);
                mNavBarSize.y = mScreenSize.y;
            }
            if (mScreenSize.y < realScreenSize.y) {
                mNavBarSize.x = mScreenSize.x;
                mNavBarSize.y = (realScreenSize.y - mScreenSize.y);
            }
        }

        // Restore saved instance state
        if (savedInstanceState != null) {
            // Read before super.onCreate, which restores fragments and may call onAttachFragment,
            // so the pager adapter built there already sees the saved edit mode in getCount.
            if (savedInstanceState.containsKey("edit_mode"))
                mEditMode = savedInstanceState.getBoolean("edit_mode");
            if (savedInstanceState.containsKey("edit_mode_selected_tile"))
                mEditModeSelectedTile = savedInstanceState.getParcelable("edit_mode_selected_tile");
        }

        // Load activity
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Init widgets
        mAppWidgetManager = AppWidgetManager.getInstance(this);
        // The host receives widget view updates only between startListening in onStart and
        // stopListening in onStop.
        mAppWidgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);

        // Init layout
        ViewGroup.LayoutParams bottomFadeLayout = findViewById(R.id.bottom_fade).getLayoutParams();
        // The bottom fade covers the navigation bar: it takes the bar's width in landscape, where
        // the bar is at the side, and its height otherwise.
        if (mLandscape)
            bottomFadeLayout.width = mNavBarSize.x;
        else
            bottomFadeLayout.height = mNavBarSize.y;
        ViewGroup mainContent = (ViewGroup) findViewById(R.id.main_content);
        if (mainContent != null) {
            // Handles drag moves and drops for the whole content area. Tile views only record a
            // pending drag view; this listener turns the first move into a drag and delivers every
            // later move and the final lift.
            mainContent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only moves with a selected tile matter, and getSelectedEditModeTile is null
                    // outside edit mode or while the screen is locked.
                    if (event.getAction() == MotionEvent.ACTION_MOVE && (getSelectedEditModeTile() != null)) {
                        // Dragging tile
                        float screenX = event.getX();
                        float screenY = event.getY();
                        float lastScreenX = screenX;
                        float lastScreenY = screenY;
                        float initialScreenX = screenX;
                        float initialScreenY = screenY;
                        int historySize = event.getHistorySize();
                        // Batched move events carry older samples: the first one is taken as where
                        // the gesture began and the last one as the previous position that
                        // dragTile compares against.
                        if (historySize > 0) {
                            // Multiple events in history, get first one
                            initialScreenX = event.getHistoricalX(0);
                            initialScreenY = event.getHistoricalY(0);
                            lastScreenX = event.getHistoricalX(historySize - 1);
                            lastScreenY = event.getHistoricalY(historySize - 1);
                        }

                        // Two stages: once a drag is running each move just repositions the
                        // floating view; otherwise a pending view from a tile touch starts the
                        // drag on this first move.
                        if (isDraggingTile()) {
                            // Move the view that is dragging
                            dragTile(getDraggingTileView(), getDraggingTile(), event.getX(), event.getY(), lastScreenX, lastScreenY);
                            return true;
                        } else if (getPendingDragView() != null) {
                            // End pending and start dragging
                            Rect visiblePos = new Rect();
                            getPendingDragView().getGlobalVisibleRect(visiblePos);
                            // The offset subtracts the actual difference in position so it stays in the correct position on drag
                            startDraggingTile(getPendingDragView(), getSelectedEditModeTile(),
                                    screenX, screenY, visiblePos.left - initialScreenX, visiblePos.top - initialScreenY);
                            resetPendingDragView();
                            return true;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP && isDraggingTile() && getSelectedEditModeTile() != null) {
                        // Drop dragging tile
                        dropTile(getDraggingTileView(), getDraggingTile(), event.getX(), event.getY());
                    }
                    // Any event that is not part of a drag clears the pending view, so a touch
                    // that lifts without moving never starts a drag later; returning false lets
                    // child views still handle it.
                    resetPendingDragView();
                    return false;
                }
            });
        }

        // The edit mode buttons are pushed clear of the navigation bar, by a right margin in
        // landscape and a bottom margin in portrait, using the bar size measured above.
        View editModeButtonsWrapper = findViewById(R.id.editModeButtonsWrapper);
        if (mLandscape) {
            // Move buttons to align with navigation bar in landscape mode
            if (editModeButtonsWrapper != null) {
                ViewGroup.LayoutParams editModeButtonsWrapperLayout = editModeButtonsWrapper.getLayoutParams();
                if (editModeButtonsWrapperLayout instanceof RelativeLayout.LayoutParams)
                    ((RelativeLayout.LayoutParams) editModeButtonsWrapperLayout).rightMargin = mNavBarSize.x;
            }
        } else {
            // Expand bottom buttons to match height of bottom nav bar
            if (editModeButtonsWrapper != null) {
                ViewGroup.LayoutParams editModeButtonsWrapperLayout = editModeButtonsWrapper.getLayoutParams();
                if (editModeButtonsWrapperLayout instanceof RelativeLayout.LayoutParams)
                    ((RelativeLayout.LayoutParams) editModeButtonsWrapperLayout).bottomMargin = mNavBarSize.y;
            }
        }

        // Buttons
        Button widgetButton = (Button) findViewById(R.id.widgetButton);
        Button wallpaperButton = (Button) findViewById(R.id.wallpaperButton);
        Button prefsButton = (Button) findViewById(R.id.prefsButton);
        ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
        if (widgetButton != null) {
            widgetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One list holds both widget providers and shortcut-creating activities; each
                    // entry is a map with the provider info or ResolveInfo under "object", a
                    // "label", and later a cached "image".
                    ArrayList<HashMap<String, Object>> widgets = new ArrayList<>();

                    AppWidgetManager manager = AppWidgetManager.getInstance(Start.this);
                    List<AppWidgetProviderInfo> infoList = manager.getInstalledProviders();
                    for (AppWidgetProviderInfo info : infoList) {
                        HashMap<String, Object> details = new HashMap<>();
                        details.put("object", info);
                        // loadLabel on provider info exists from Lollipop; older versions read the
                        // plain label field.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            details.put("label", info.loadLabel(getPackageManager()));
                        else
                            details.put("label", info.label);
                        widgets.add(details);
                    }

                    Intent shortcutsIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                    List<ResolveInfo> shortcuts = getPackageManager().queryIntentActivities(shortcutsIntent, 0);
                    for (ResolveInfo info : shortcuts) {
                        HashMap<String, Object> details = new HashMap<>();
                        details.put("object", info);
                        details.put("label", info.loadLabel(getPackageManager()).toString());
                        widgets.add(details);
                    }

                    // Sorts all entries together by label, ignoring case, so widgets and shortcuts
                    // are interleaved alphabetically.
                    class SortWidgets implements Comparator<Object> {
                        public int compare(Object a, Object b) {
                            String aName = (String) (((HashMap) a).get("label"));
                            String bName = (String) (((HashMap) b).get("label"));
                            return aName.toLowerCase().compareTo(bName.toLowerCase());
                        }
                    }
                    Collections.sort(widgets, new SortWidgets());

                    // Adapter for the two-column picker grid; preview images load lazily per row
                    // and are cached in that row's map under "image".
                    final ArrayAdapter<HashMap<String, Object>> arrayAdapter = new ArrayAdapter<HashMap<String, Object>>(Start.this, R.layout.widget_preview, widgets) {

                        @NonNull
                        @Override
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            HashMap<String, Object> details = getItem(position);
                            if (details == null)
                                return convertView;

                            Object widgetInfo = details.get("object");
                            final View finalConvertView;
                            // Recycled row views are reused; a recycled view may still be waiting
                            // on a task started for an earlier entry, which is why the tag is
                            // checked when an image arrives.
                            if (convertView == null)
                                finalConvertView = LayoutInflater.from(getContext()).inflate(R.layout.widget_preview, parent, false);
                            else
                                finalConvertView = convertView;

                            ImageView icon = (ImageView) finalConvertView.findViewById(R.id.icon);
                            TextView label = (TextView) finalConvertView.findViewById(R.id.label);

                            label.setText((String) details.get("label"));

                            // With no "image" key the icon is cleared, the view is tagged with
                            // this entry's info and the preview loads off the UI thread. Once the
                            // key exists, later bindings use the cached value directly.
                            if (!details.containsKey("image")) {
                                icon.setImageDrawable(null);

                                finalConvertView.setTag(widgetInfo);
                                AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>> task = new AsyncTask<HashMap<String, Object>, Void, HashMap<String, Object>>() {
                                    @Override
                                    protected void onPreExecute() {
                                    }

                                    @Override
                                    protected HashMap<String, Object> doInBackground(HashMap<String, Object>... details) {
                                        Object object = details[0].get("object");
                                        // Widget previews load at high density: from Lollipop
                                        // through the provider info, before that from the provider
                                        // package's resources by previewImage id. Any exception or
                                        // out of memory stores null, which shows as an empty icon.
                                        if (object instanceof AppWidgetProviderInfo) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                try {
                                                    details[0].put("image", ((AppWidgetProviderInfo) object).loadPreviewImage(Start.this, DisplayMetrics.DENSITY_HIGH));
                                                } catch (Exception | OutOfMemoryError e) {
                                                    details[0].put("image", null);
                                                }
                                            } else {
                                                try {
                                                    details[0].put("image", getPackageManager().getResourcesForApplication(((AppWidgetProviderInfo) object).provider.getPackageName()).getDrawableForDensity(((AppWidgetProviderInfo) object).previewImage, DisplayMetrics.DENSITY_HIGH));
                                                } catch (Exception | OutOfMemoryError e) {
                                                    details[0].put("image", null);
                                                }
                                            }
                                        } else if (object instanceof ResolveInfo) {
                                            // Shortcut activities show their own icon instead of a
                                            // preview.
                                            details[0].put("image", ((ResolveInfo) object).loadIcon(getPackageManager()));
                                        }
                                        return details[0];
                                    }

                                    @Override
                                    protected void onProgressUpdate(Void... values) {
                                    }

                                    @Override
                                    protected void onPostExecute(HashMap<String, Object> details) {
                                        Object widgetInfo = details.get("object");
                                        // The row may have been recycled for another entry while
                                        // the image loaded; only if its tag still matches this
                                        // entry's info is the image applied, otherwise it is kept
                                        // just in the map.
                                        if (finalConvertView.getTag().equals(widgetInfo)) {
                                            ImageView icon = (ImageView) finalConvertView.findViewById(R.id.icon);
                                            if (details.get("image") == null)
                                                icon.setImageDrawable(null);
                                            else if (details.get("image") instanceof Drawable)
                                                icon.setImageDrawable((Drawable) details.get("image"));
                                            else if (details.get("image") instanceof Integer)
                                                icon.setImageResource((Integer) details.get("image"));
                                        }
                                    }
                                };
                                task.execute(details);
                            } else {
                                if (details.get("image") instanceof Drawable)
                                    icon.setImageDrawable((Drawable) details.get("image"));
                                else if (details.get("image") instanceof Integer)
                                    icon.setImageResource((Integer) details.get("image"));
                                else
                                    icon.setImageDrawable(null);
                            }

                            return finalConvertView;
                        }

                    };

                    AlertDialog.Builder dialog = new AlertDialog.Builder(Start.this);
                    dialog.setTitle("Add a Widget");
                    dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel
                            dialog.dismiss();
                        }
                    });
                    GridView gridView = new GridView(Start.this);
                    gridView.setNumColumns(2);
                    gridView.setAdapter(arrayAdapter);
                    dialog.setView(gridView);
                    final AlertDialog alertDialog = dialog.show();

                    // Widgets go through bindAppWidget; shortcut providers are launched with
                    // ACTION_CREATE_SHORTCUT and their result returns to onActivityResult as
                    // REQUEST_CREATE_SHORTCUT. The picker dialog closes whatever happens.
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                final HashMap<String, Object> item = arrayAdapter.getItem(position);
                                if (item != null) {
                                    final Object widgetInfo = item.get("object");
                                    if (widgetInfo instanceof AppWidgetProviderInfo)
                                        bindAppWidget((AppWidgetProviderInfo) widgetInfo);
                                    else if (widgetInfo instanceof ResolveInfo) {
                                        try {
                                            App shortcut = new App((ResolveInfo) widgetInfo);
                                            String packageName = shortcut.getPackageName();
                                            ComponentName name = new ComponentName(packageName, shortcut.getComponentName());
                                            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
                                            intent.setComponent(name);
                                            startActivityForResult(intent, REQUEST_CREATE_SHORTCUT);
                                        } catch (Exception e) {
                                            Toast.makeText(Start.this, R.string.cannot_add_shortcut, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            alertDialog.dismiss();
                        }
                    });
                }
            });
        }
        if (wallpaperButton != null) {
            wallpaperButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
                    startActivity(Intent.createChooser(intent, "Select Wallpaper"));
                }
            });
        }
        if (prefsButton != null) {
            prefsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Start.this, Preferences.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Start.this);
                    // Launch transition "1", the default, plays the custom launch animation pair;
                    // other values keep the system transition.
                    if (prefs.getString("launch_transition", "1").equals("1"))
                        overridePendingTransition(R.anim.launch, R.anim.launch_out);
                }
            });
        }
        // Sets the icon from the stored lock state before the button is wired up.
        updateLockIcon();
        if (lockButton != null) {
            lockButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitPrefEdits")
                @Override
                public void onClick(View v) {
                    // Toggles start_locked. Locking makes isEditMode() false while the raw flag
                    // stays on, so re-selecting through getSelectedEditModeTile passes null and
                    // clears the highlighted tile on every screen.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Start.this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    if (prefs.getBoolean("start_locked", false)) {
                        prefsEditor.putBoolean("start_locked", false);
                        Toast.makeText(Start.this, "Unlocked Start Screen", Toast.LENGTH_SHORT).show();
                    } else {
                        prefsEditor.putBoolean("start_locked", true);
                        Toast.makeText(Start.this, "Locked Start Screen", Toast.LENGTH_SHORT).show();
                    }
                    // The icon only changes once commit reports the value written; commit is
                    // synchronous, so the selection call below already sees the new lock state.
                    if (prefsEditor.commit())
                        updateLockIcon();
                    selectEditModeTile(null, getSelectedEditModeTile());
                }
            });
        }

        // Pager
        if (mPagerAdapter == null) {
            mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), prefs.getInt("num_start_screens", 1));

        }
        mViewPager = (EnableViewPager) findViewById(R.id.container);
        mViewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);
        mViewPager.setPageTransformer(false, new FadeBackgroundTransformer());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This is called continuously while scrolling
                int numPages = mPagerAdapter.getCount();
                if (isEditMode(true))
                    numPages++;
                repositionWallpaper((position + positionOffset) / (float) (numPages - 1));
            }

            public void onPageSelected(int position) {
                // Changed page
                if (position < (mPagerAdapter.getCount() - 1)) {
                    Fragment allAppsFragment = null;
                    if (mPagerAdapter.getCount() > 0)
                        allAppsFragment = mPagerAdapter.getItem(mPagerAdapter.getCount() - 1);
                    if (allAppsFragment instanceof AllApps) {
                        ((AllApps) allAppsFragment).resetSearchBox();
                        ((AllApps) allAppsFragment).hideHeaderLettersGrid();
                    }
                }
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        mViewPager.setAdapter(mPagerAdapter);
        // A fresh launch lands on count - offset. Outside edit mode with N screens that is (N + 1)
        // - 2 = N - 1, the last start screen, right next to All Apps.
        if ((savedInstanceState == null) || (savedInstanceState.isEmpty())) {
            // Activity is fresh, go to Start Screen
            mViewPager.setCurrentItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());
        }

        //  Broadcast Receivers
        mBroadcastReceiver = new BroadcastReceiver() {
            // One receiver serves every filter registered below and switches on the action; the
            // app's own actions only reach it through registrations that require
            // BROADCAST_PERMISSION.
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "com.ellalia.launcher10.metroui.NEW_NOTIFICATION":
                        // This case has no break: after handing the live tile data to setLiveTiles
                        // it falls through into the widget update case, which refreshes every
                        // start screen adapter as well.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            HashMap<String, Integer> badgeCounts = (HashMap<String, Integer>) intent.getSerializableExtra("badge_count");
                            ArrayList<LiveTile> liveTiles = intent.getParcelableArrayListExtra("list");
                            setLiveTiles(liveTiles, badgeCounts, true);
                        }
                    case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                        for (int position = 0; position < mPagerAdapter.getCount(); position++) {
                            Fragment fragment = mPagerAdapter.getItem(position);
                            if (fragment instanceof StartScreen) {
                                boolean updateScreen = true;
                                // Without an id list every start screen refreshes; with one, a
                                // screen refreshes only when it holds at least one of the listed
                                // widget ids.
                                if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                                    updateScreen = false;
                                    int[] updateIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                                    ArrayList<Integer> screenWidgetIds = ((StartScreen) fragment).getWidgetIds();
                                    for (int updateId : updateIds) {
                                        updateScreen = screenWidgetIds.contains(updateId);
                                        if (updateScreen)
                                            break;
                                    }
                                }
                                if (updateScreen && ((StartScreen) fragment).getAdapter() != null)
                                    ((StartScreen) fragment).getAdapter().notifyDataSetChanged();
                            }
                        }
                        break;
                    case "com.ellalia.launcher10.metroui.NEVER_SHOW_LIVE_TILE_NOTIFICATION":
                        // Stores the never-show choice for good and removes the reminder currently
                        // shown.
                        PreferenceManager.getDefaultSharedPreferences(Start.this).edit().putBoolean("never_show_live_tiles_purchase_notification", true).apply();
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(LIVE_TILES_NOTIFICATION);
                        break;
                    case ADDED_SHORTCUT_BROADCAST:
                        pinShortcut(intent);
                        break;
                    case RESTART_APP_BROADCAST:
                        // Relaunches with the same intent that started this activity, after
                        // finishing the current instance.
                        Intent startIntent = getIntent();
                        finish();
                        startActivity(startIntent);
                        break;
                    case RESTART_START_BROADCAST:
                        // Disable saving instance state or else it will restart in the middle of theme change
                        mDontSaveInstanceState = true;
                        recreate();
                        break;
                    case FINISH_START_BROADCAST:
                        finish();
                        break;
                    case Intent.ACTION_PACKAGE_INSTALL:
                    case Intent.ACTION_PACKAGE_ADDED:
                    case Intent.ACTION_INSTALL_PACKAGE:
                    case Intent.ACTION_PACKAGE_CHANGED:
                    case Intent.ACTION_PACKAGE_REPLACED:
                    case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                    case Intent.ACTION_UNINSTALL_PACKAGE:
                    case Intent.ACTION_PACKAGE_REMOVED:
                        // Refresh app list
                        Fragment allAppsFragment = null;
                        if (mPagerAdapter.getCount() > 0)
                            allAppsFragment = mPagerAdapter.getItem(mPagerAdapter.getCount() - 1);
                        if (allAppsFragment instanceof AllApps)
                            ((AllApps) allAppsFragment).loadAppsList();
                        for (int position = 0; position <= mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset(); position++) {
                            try {
                                StartScreen startScreen = (StartScreen) mPagerAdapter.getItem(position);
                                startScreen.onAppsUpdated();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        };
        // The app's own actions are registered with BROADCAST_PERMISSION so only holders of it can
        // deliver them; each registration has its own try so one failure does not stop the rest.
        IntentFilter notificationIntentFilter = new IntentFilter();
        notificationIntentFilter.addAction("com.ellalia.launcher10.metroui.NEW_NOTIFICATION");
        notificationIntentFilter.addAction("com.ellalia.launcher10.metroui.NEVER_SHOW_LIVE_TILE_NOTIFICATION");
        try {
            registerReceiver(mBroadcastReceiver, notificationIntentFilter, BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            // ignore
        }
        IntentFilter shortcutIntentFilter = new IntentFilter();
        shortcutIntentFilter.addAction(ADDED_SHORTCUT_BROADCAST);
        try {
            registerReceiver(mBroadcastReceiver, shortcutIntentFilter, BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            // ignore
        }
        IntentFilter restartIntentFilter = new IntentFilter();
        restartIntentFilter.addAction(RESTART_APP_BROADCAST);
        restartIntentFilter.addAction(RESTART_START_BROADCAST);
        restartIntentFilter.addAction(FINISH_START_BROADCAST);
        try {
            registerReceiver(mBroadcastReceiver, restartIntentFilter, BROADCAST_PERMISSION, null);
        } catch (Exception e) {
            // ignore
        }
        IntentFilter updateWidgetsIntentFilter = new IntentFilter();
        updateWidgetsIntentFilter.addAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        try {
            // System widget update broadcasts are accepted without a permission requirement.
            registerReceiver(mBroadcastReceiver, updateWidgetsIntentFilter);
        } catch (Exception e) {
            // ignore
        }
        IntentFilter appInstallIntentFilter = new IntentFilter();
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        appInstallIntentFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        appInstallIntentFilter.addAction(Intent.ACTION_UNINSTALL_PACKAGE);
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        appInstallIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI and only match filters that declare that
        // scheme.
        appInstallIntentFilter.addDataScheme("package");
        try {
            registerReceiver(mBroadcastReceiver, appInstallIntentFilter);
        } catch (Exception e) {
            // ignore
        }

        // Restore edit mode from the saved state
        if (mEditMode)
            startEditMode(mEditModeSelectedTile, false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdHelper.init(this, 6);
        AdConfig.loadAndShowAds("start_app", this);

        try {
            // Starts widget updates for as long as the activity is visible; any failure is
            // ignored.
            mAppWidgetHost.startListening();
        } catch (Exception e) {
            // ignore
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("animate_tiles_home", true)) {
            // If starting from new intent, we need to re-animate the tiles, else we just reverse the close animation
            if (mIsNewIntent) {
                if (mIsNewIntentHome) {
                    // New Intent from click home button (since other new intents will also start Start)
                    overridePendingTransition(R.anim.start, R.anim.start_out);

                    // Tiles are hidden first, so they stay invisible until animateTiles runs 300
                    // ms later and plays their entrance.
                    final StartScreen startScreen = getCurrentStartScreen();
                    if (startScreen != null && startScreen.getView() != null) {
                        RelativeLayout pinnedTilesWrapper = (RelativeLayout) startScreen.getView().findViewById(R.id.pinnedTilesWrapper);
                        if (pinnedTilesWrapper != null)
                            pinnedTilesWrapper.setVisibility(View.INVISIBLE);
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (startScreen != null)
                                    startScreen.animateTiles();
                            } catch (Exception e) {
                            }
                        }
                    }, 300);
                }
            } else {
                overridePendingTransition(R.anim.close, R.anim.close_out);
            }
        } else {
            // If starting from new intent, we need to turn off the fade in, else we just reverse the slide out animation
            if (mIsNewIntent) {
                if (mIsNewIntentHome)
                    overridePendingTransition(0, R.anim.start_slide_out);
            } else {
                overridePendingTransition(0, R.anim.start_slide_out);
            }
        }

        // Live tiles purchase and permissions
        boolean changedLiveTilesPref = (prefs.getBoolean("live_tiles", true) && (prefs.getBoolean("live_tiles_purchased", false))) != mPrefLiveTiles;
        mPrefLiveTiles = prefs.getBoolean("live_tiles", true) && (prefs.getBoolean("live_tiles_purchased", false));
        // Runs after returning from the notification access dialog, on any change of the setting,
        // and on every start while live tiles are on; when they are off it only clears data.
        if (mPendingNotificationAccess || changedLiveTilesPref || mPrefLiveTiles) {
            mPendingNotificationAccess = false;
            if (mPrefLiveTiles)
                initLiveTilesPermissions();
            else
                loadLiveTiles();
        }
    }

    /**
     * Applies orientation, the wallpaper offset, the purchase reminder and the tile entrance
     * animation each time the activity comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set orientation
        switch (prefs.getString("screen_rotation", "portrait")) {
            // Any other value leaves the requested orientation as it was.
            case "portrait":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "auto":
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        // Reposition wallpaper
        mIsNewIntentHome = false;
        mIsNewIntent = false;
        // Same page-to-offset rule as the page listener, using the current page index over the
        // last index. Example: two screens plus All Apps on page 1 gives 1 / 2 = 0.5.
        repositionWallpaper((float) mViewPager.getCurrentItem() / (float) (mPagerAdapter.getCount() - 1));

        // Check for premium purchase notification (show after 24 hours, then 7 days)
        if (!prefs.getBoolean("live_tiles_purchased", false) &&
                !prefs.getBoolean("never_show_live_tiles_purchase_notification", false)) {
            long lastLiveTilePurchaseNotification = prefs.getLong("last_live_tiles_purchase_notification", 0L);
            // The first check only stores a time backdated by six days. Afterwards the reminder is
            // posted once seven days have passed since the stored time, which is then reset to
            // now. Example: a first resume at time T stores T minus 6 days, so any resume from T
            // plus 1 day shows it.
            if (lastLiveTilePurchaseNotification == 0L) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Backdate by 6 days so the first notification shows after one day
                prefsEditor.putLong("last_live_tiles_purchase_notification", System.currentTimeMillis() - (6 * 24 * 60 * 60 * 1000));
                prefsEditor.apply();
            } else if (lastLiveTilePurchaseNotification <= (System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000))) {
                Intent startPrefsIntent = new Intent(this, Preferences.class);
                startPrefsIntent.putExtra("live_tiles_purchase", true);

                // Both the buy action and tapping the notification open preferences with
                // live_tiles_purchase set.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startPrefsIntent, 0);

                Intent neverShowIntent = new Intent();
                neverShowIntent.setAction("com.ellalia.launcher10.metroui.NEVER_SHOW_LIVE_TILE_NOTIFICATION");
                // The never-show action broadcasts NEVER_SHOW_LIVE_TILE_NOTIFICATION, which this
                // activity's receiver handles while it is registered.
                PendingIntent neverShowPendingIntent = PendingIntent.getBroadcast(this, 0, neverShowIntent, 0);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                        .bigText(getString(R.string.live_tiles_notification_content))
                        .setBigContentTitle(getString(R.string.live_tiles_notification_title)))
                        .setContentTitle(getString(R.string.live_tiles_notification_title))
                        .setContentText(getString(R.string.live_tiles_notification_content))
                        .setSmallIcon(R.drawable.ic_prefs_white_36dp)
                        .setColor(Color.parseColor(prefs.getString("default_color", "#038387")))
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .addAction(new NotificationCompat.Action(R.drawable.ic_shopping_cart_black_24dp,
                                getString(R.string.live_tiles_notification_buy), pendingIntent))
                        .addAction(new NotificationCompat.Action(R.drawable.ic_clear_black_24dp,
                                getString(R.string.live_tiles_notification_never_show), neverShowPendingIntent))
                        .setContentIntent(pendingIntent);


                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(LIVE_TILES_NOTIFICATION, notificationBuilder.build());

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putLong("last_live_tiles_purchase_notification", System.currentTimeMillis());
                prefsEditor.apply();
            }
        }

        // Remove any pinned tile snapshot
        ViewGroup pinnedTilesAnim = (ViewGroup) findViewById(R.id.pinnedTilesAnim);
        if (pinnedTilesAnim != null && pinnedTilesAnim.getChildCount() > 0)
            pinnedTilesAnim.removeAllViews();

        // Animate tiles
        if (prefs.getBoolean("animate_tiles_home", true)) {
            // The current screen's tiles are refreshed; if the zoom-out animation is still pending
            // or running it is ended at once, which nulls it through its listener, and the tile
            // entrance replays after 300 ms.
            final StartScreen startScreen = getCurrentStartScreen();
            if (startScreen != null && startScreen.getAdapter() != null)
                startScreen.getAdapter().notifyDataSetChanged();
            if (mTilesAnimOut != null && (mTilesAnimOut.isRunning() || !mTilesAnimOut.isStarted())) {
                mTilesAnimOut.end();

                if (startScreen != null && startScreen.getView() != null) {
                    RelativeLayout pinnedTilesWrapper = (RelativeLayout) startScreen.getView().findViewById(R.id.pinnedTilesWrapper);
                    if (pinnedTilesWrapper != null)
                        pinnedTilesWrapper.setVisibility(View.INVISIBLE);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (startScreen != null)
                                startScreen.animateTiles();
                        } catch (Exception e) {
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * A new launch of the already running activity arrives here. It counts as home unless the
     * intent has no extras on Marshmallow or later; then it scrolls to the start screen,
     * optionally collapses folders, scrolls every screen and All Apps to the top and leaves edit
     * mode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        mIsNewIntent = true;
        if (!(intent.getExtras() == null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            mIsNewIntentHome = true;

            // Looked up before the page changes; the last page is All Apps only outside edit mode.
            Fragment allAppsFragment = null;
            if (mPagerAdapter.getCount() > 0)
                allAppsFragment = mPagerAdapter.getItem(mPagerAdapter.getCount() - 1);

            mViewPager.setCurrentItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset(), true);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("home_close_folders", true))
                collapseAllFolders();

            if (mPagerAdapter != null) {
                for (int position = 0; position < mPagerAdapter.getCount(); position++) {
                    Fragment fragment = mPagerAdapter.getItem(position);
                    if (fragment instanceof StartScreen && fragment.getView() != null) {
                        ScrollView pinnedTilesScrollView = (ScrollView) fragment.getView().findViewById(R.id.pinnedTilesScrollView);
                        pinnedTilesScrollView.smoothScrollTo(0, 0);
                    }
                }
            }

            if (allAppsFragment instanceof AllApps) {
                ((AllApps) allAppsFragment).scrollAppListToTop();
                ((AllApps) allAppsFragment).resetSearchBox();
            }

            // Uses the raw flag so edit mode also ends while the screen is locked.
            if (isEditMode(true))
                endEditMode();
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Outside configuration changes every page fragment is switched to quick saving before the
        // state is written.
        if (!isChangingConfigurations() && mPagerAdapter != null) {
            for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                Fragment fragment = mPagerAdapter.getItem(i);
                if (fragment instanceof StartScreen)
                    ((StartScreen) fragment).setQuickSaveInstanceState(true);
                else if (fragment instanceof AllApps)
                    ((AllApps) fragment).setQuickSaveInstanceState(true);
            }
        }

        // Skipping super too means no fragment state is saved, so after recreate() onCreate
        // receives an empty bundle, builds fresh pages and jumps to the start screen.
        if (!mDontSaveInstanceState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("edit_mode", mEditMode);
            outState.putParcelable("edit_mode_selected_tile", mEditModeSelectedTile);
        }
    }

    /**
     * Back undoes one layer at a time: edit mode, then the All Apps letter grid, then leaving All
     * Apps for the start screen, otherwise collapsing folders. The activity is never finished from
     * here.
     */
    @Override
    public void onBackPressed() {
        Fragment allAppsFragment = null;
        if (mPagerAdapter.getCount() > 0)
            allAppsFragment = mPagerAdapter.getItem(mPagerAdapter.getCount() - 1);
        if (isEditMode(true)) {
            endEditMode();
        } else if (allAppsFragment instanceof AllApps && ((AllApps) allAppsFragment).isHeaderLettersGridVisible()) {
            ((AllApps) allAppsFragment).hideHeaderLettersGrid();
        } else if (mPagerAdapter.getCount() > 1 &&
                mViewPager.getCurrentItem() >= (mPagerAdapter.getCount() - 1)) {
            mViewPager.setCurrentItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset(), true);
        } else {
            collapseAllFolders();
        }
    }

    /**
     * The menu key toggles edit mode, animating the controls when entering; every other key gets
     * the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isEditMode(true)) {
                endEditMode();
            } else {
                startEditMode(null, true);
            }
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Pairs with startListening in onStart; failures are ignored.
            mAppWidgetHost.stopListening();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // One call removes the receiver from every filter it was registered with in onCreate.
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Called when leaving the start screen: copies the collapsing tile's view onto an overlay at
     * its on-screen spot, then tilts, enlarges and fades the tiles scroll view over 300 ms.
     * onResume ends the animation and clears the overlay when the user comes back.
     */
    @SuppressLint("NewApi")
    @Override
    public void animateTilesOut(StartScreen startScreen, RelativeLayout pinnedTilesWrapper, View collapsingTileView, int singleTileSize, int numTileColumns) {
        if (pinnedTilesWrapper != null) {
            // Snapshot pinned tiles for animation
            ViewGroup pinnedTilesAnim = (ViewGroup) findViewById(R.id.pinnedTilesAnim);
            if (pinnedTilesAnim != null) {
                // removeAllViews empties the overlay in one call, so the loop ends after its first
                // pass.
                while (pinnedTilesAnim.getChildCount() > 0) {
                    pinnedTilesAnim.removeAllViews();
                }
                // The tile view is detached from its parent and added to the overlay with margins
                // equal to its global position, so it stays put while the rest of the tiles zoom
                // away.
                if (collapsingTileView != null) {
                    View tileView = collapsingTileView.findViewById(R.id.tile);
                    if (tileView != null) {
                        Rect viewRect = new Rect();
                        tileView.getGlobalVisibleRect(viewRect);
                        if (collapsingTileView.getParent() != null)
                            ((ViewGroup) collapsingTileView.getParent()).removeView(collapsingTileView);
                        if (tileView.getParent() != null)
                            ((ViewGroup) tileView.getParent()).removeView(tileView);
                        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(viewRect.width(), viewRect.height());
                        layout.leftMargin = viewRect.left;
                        layout.topMargin = viewRect.top;
                        pinnedTilesAnim.addView(tileView, layout);
                    }
                }
            }

            ScrollView pinnedTilesScrollView = (ScrollView) pinnedTilesWrapper.findViewById(R.id.pinnedTilesScrollView);
            if (pinnedTilesScrollView != null) {
                final int duration = 300;

                pinnedTilesScrollView.setVerticalScrollBarEnabled(false);
                // Pivot at the horizontal centre and 70% down the screen. Example: on a 1080x1920
                // screen the pivot is at 540, 1344.
                pinnedTilesScrollView.setPivotX(mScreenSize.x / 2);
                pinnedTilesScrollView.setPivotY((float) (mScreenSize.y * 0.7));

                mTilesAnimOut = new AnimatorSet();
                mTilesAnimOut.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator rotateXAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "rotationX", -5);
                rotateXAnim.setDuration(duration);

                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "scaleX", 1.5f);
                scaleXAnim.setDuration(duration);

                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "scaleY", 1.5f);
                scaleYAnim.setDuration(duration);

                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "alpha", 0);
                fadeAnim.setDuration(duration);

                mTilesAnimOut.play(rotateXAnim).with(scaleXAnim).with(scaleYAnim).with(fadeAnim);

                // Clearing the field on end or cancel lets onResume tell whether an exit animation
                // is still outstanding.
                mTilesAnimOut.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        mTilesAnimOut = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        mTilesAnimOut = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });

                mTilesAnimOut.start();
            }
        }
    }

    /**
     * Drives the widget and shortcut chains: pick or bind leads to addAppWidget, which either
     * launches the widget's configure activity or calls back here with REQUEST_CREATE_APPWIDGET to
     * finish the pin.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PICK_APPWIDGET:
                    addAppWidget(data);
                    break;
                case REQUEST_CREATE_APPWIDGET:
                    completeAddAppWidget(data);
                    break;
                case REQUEST_BIND_APPWIDGET:
                    addAppWidget(data);
                    break;
                case REQUEST_CREATE_SHORTCUT:
                    pinShortcut(data);
                    break;
            }
        } else if ((requestCode == REQUEST_PICK_APPWIDGET || requestCode == REQUEST_BIND_APPWIDGET || requestCode == REQUEST_CREATE_APPWIDGET)
                && resultCode == RESULT_CANCELED && data != null) {
            // A cancelled widget step returns its allocated id to the host; -1 means no id came
            // back.
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1)
                mAppWidgetHost.deleteAppWidgetId(appWidgetId);
        }
    }

    /**
     * Any denial among the live tile permissions is stored, so initLiveTilesPermissions stops
     * asking and goes straight to loadLiveTiles; if all were granted it reaches loadLiveTiles
     * through its permission check instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_LIVE_TILES:
                boolean denied = false;
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_DENIED) {
                        denied = true;
                        break;
                    }
                }
                if (denied) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("live_tiles_permission_denied", true);
                    prefsEditor.commit();
                }
                mPendingNotificationAccess = false;
                initLiveTilesPermissions();
                break;
        }
    }

    /**
     * Restored fragments attach during super.onCreate, before onCreate builds the adapter, so the
     * adapter may be created here, and each fragment is recorded so getItem returns it instead of
     * making a new one.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mPagerAdapter == null)
            mPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), prefs.getInt("num_start_screens", 1));
        mPagerAdapter.restoreFragment(fragment);
    }

    /**
     * Returns the page shown if it is a start screen; on All Apps it falls back to the page at
     * count - offset, the last start screen.
     */
    @Override
    public StartScreen getCurrentStartScreen() {
        Fragment currentScreen = mPagerAdapter.getItem(mViewPager.getCurrentItem());
        StartScreen startScreen;
        if (currentScreen instanceof StartScreen)
            startScreen = (StartScreen) currentScreen;
        else
            startScreen = (StartScreen) mPagerAdapter.getItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());
        return startScreen;
    }

    /**
     * Collapses open folders on every start screen page.
     */
    public void collapseAllFolders() {
        for (int position = 0; position < mPagerAdapter.getCount(); position++) {
            Fragment fragment = mPagerAdapter.getItem(position);
            if (fragment instanceof StartScreen)
                ((StartScreen) fragment).collapseFolders();
        }
    }

    /**
     * Builds a tile from a shortcut result or an ADD_SHORTCUT broadcast on a background task and
     * pins it on the start screen at count - offset. A tile_id above 0 reloads a saved tile from
     * the database; otherwise a new ShortcutTile is made from EXTRA_SHORTCUT_INTENT. The duplicate
     * extra, default true, allows pinning an intent already on that screen.
     */
    public void pinShortcut(final Intent intent) {
        // The target screen is fixed before the task starts, so a page change while it runs does
        // not move the pin.
        final StartScreen startScreen = (StartScreen) mPagerAdapter.getItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());

        AsyncTask<Void, Void, Tile> pinTask = new AsyncTask<Void, Void, Tile>() {
            @Override
            protected Tile doInBackground(Void[] params) {
                Tile pin = null;
                try {
                    // Try to get from save id
                    long tileId = intent.getLongExtra("tile_id", 0L);
                    boolean duplicate = intent.getBooleanExtra("duplicate", true);

                    Intent shortcutIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                    String shortcutLabel = intent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    Bitmap shortcutIcon = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    Intent.ShortcutIconResource shortcutIconResource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                    BitmapDrawable icon = null;
                    // The icon comes from the bitmap extra, else from the icon resource named in
                    // the other extra, looked up in that package's resources. A missing package or
                    // resource, a drawable that is not a BitmapDrawable, or out of memory all
                    // leave it null.
                    try {
                        if (shortcutIcon != null) {
                            icon = new BitmapDrawable(getResources(), shortcutIcon);
                        } else {
                            try {
                                Resources resources = getPackageManager().getResourcesForApplication(shortcutIconResource.packageName);
                                if (resources != null) {
                                    final int id = resources.getIdentifier(shortcutIconResource.resourceName, null, null);
                                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                                        icon = (BitmapDrawable) resources.getDrawable(id, getTheme());
                                    else
                                        icon = (BitmapDrawable) resources.getDrawable(id);
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    } catch (OutOfMemoryError e) {
                        // ignore
                    }

                    // Installed apps, used both to match the shortcut to an app and by Tile.load.
                    ArrayList<App> apps = AllApps.getInstalledApps(Start.this);

                    if (tileId <= 0) {
                        // New pin
                        Intent checkIntent = (Intent) shortcutIntent.clone();
                        checkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        App appInfo = null;
                        for (App app : apps) {
                            Intent appIntent = app.getLauncherIntent();
                            if (appIntent.toUri(Intent.URI_INTENT_SCHEME).equals(checkIntent.toUri(Intent.URI_INTENT_SCHEME))) {
                                appInfo = app;
                                break;
                            }
                        }
                        ShortcutTile tile;
                        if (appInfo != null) {
                            tile = new ShortcutTile(appInfo, shortcutLabel, 1, 0, 0, 2, 2);
                        } else {
                            tile = new ShortcutTile(shortcutIntent, shortcutLabel, 1, 0, 0, 2, 2);
                            tile.setIcon(icon);
                        }
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Start.this);
                        // Icon and colour handling follow the tile preferences, each with the
                        // default shown here.
                        tile.loadDetails(Start.this,
                                prefs.getBoolean("override_icons", true),
                                prefs.getBoolean("colored_tiles", true),
                                prefs.getBoolean("colored_tiles_system", false),
                                prefs.getBoolean("override_tile_colors", true),
                                prefs.getBoolean("colored_tiles_app_color", true),
                                prefs.getBoolean("colored_tiles_icon_color", true));
                        startScreen.getAdapter().applyNewTilePosition(tile);

                        // A pin counts as already present when a ShortcutTile on the target screen
                        // has an intent with the same URI.
                        boolean alreadyPinned = false;
                        for (int i = 0; i < startScreen.getAdapter().getCount(); i++) {
                            final Tile checkTile = startScreen.getAdapter().getItem(i);
                            if (checkTile instanceof ShortcutTile && (((ShortcutTile) checkTile).getIntent() != null) &&
                                    (tile.getIntent() != null) &&
                                    ((ShortcutTile) checkTile).getIntent().toUri(Intent.URI_INTENT_SCHEME)
                                            .equals(tile.getIntent().toUri(Intent.URI_INTENT_SCHEME))) {
                                alreadyPinned = true;
                                break;
                            }
                        }

                        // With duplicate false, an existing pin makes the task return null and
                        // onPostExecute pins nothing.
                        if (!duplicate && alreadyPinned)
                            return pin;

                        pin = tile;
                    } else {
                        // From saved tile, reload
                        DbHelper dbHelper = new DbHelper(Start.this);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();
                        // Looks up the saved row by id; only the first row is loaded.
                        Cursor dbTilesCursor = db.query("pinned_tiles", null, "id = ?", new String[]{Long.toString(tileId)},
                                null, null, "pos_y ASC, pos_x ASC");
                        if (dbTilesCursor != null) {
                            if (dbTilesCursor.getCount() > 0) {
                                if (dbTilesCursor.moveToFirst()) {
                                    Tile tile = Tile.load(Start.this, db, dbTilesCursor, apps,
                                            mAppWidgetManager);
                                    if (tile != null) {
                                        boolean alreadyPinned = false;
                                        for (int i = 0; i < startScreen.getAdapter().getCount(); i++) {
                                            final Tile checkTile = startScreen.getAdapter().getItem(i);
                                            if (checkTile instanceof ShortcutTile && (((ShortcutTile) checkTile).getIntent() != null) &&
                                                    (tile instanceof ShortcutTile) && (((ShortcutTile) tile).getIntent() != null) &&
                                                    ((ShortcutTile) checkTile).getIntent().toUri(Intent.URI_INTENT_SCHEME)
                                                            .equals(((ShortcutTile) tile).getIntent().toUri(Intent.URI_INTENT_SCHEME))) {
                                                alreadyPinned = true;
                                                break;
                                            }
                                        }

                                        // Same duplicate rule as for new pins; it can only match
                                        // when the loaded tile is a ShortcutTile.
                                        if (duplicate || !alreadyPinned) {
                                            pin = tile;
                                        }
                                    }
                                }
                            }
                            dbTilesCursor.close();
                        }
                        db.close();
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return pin;
            }

            @Override
            protected void onPostExecute(Tile tile) {
                // On the UI thread: pins the tile, selects it in edit mode, shows the start screen
                // and reloads live tiles so the new tile gets its badges.
                if (tile != null) {
                    startScreen.pinTile(tile);
                    if (isEditMode())
                        selectEditModeTile(null, tile);
                    mViewPager.setCurrentItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());

                    // Show notification badges for live tiles
                    loadLiveTiles();
                }
            }
        };
        pinTask.execute();
    }

    @Override
    public AppWidgetManager getAppWidgetManager() {
        return mAppWidgetManager;
    }

    /**
     * Allocates a widget id and binds it directly when the app is already allowed to; otherwise it
     * asks the user with ACTION_APPWIDGET_BIND, whose result returns as REQUEST_BIND_APPWIDGET.
     * Any exception deletes the id again so it does not stay allocated.
     */
    private void bindAppWidget(AppWidgetProviderInfo appWidgetInfo) {
        int appWidgetId = getAppWidgetHost().allocateAppWidgetId();

        try {
            Intent bind = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            if (!mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, appWidgetInfo.provider)) {
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, appWidgetInfo.provider);
                bind.putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, mAppWidgetManager.getAppWidgetOptions(appWidgetId));
                startActivityForResult(bind, REQUEST_BIND_APPWIDGET);
            } else {
                // Already bound: the bind intent carries the id, which is all addAppWidget reads
                // from it.
                addAppWidget(bind);
            }
        } catch (Exception e) {
            e.printStackTrace();
            getAppWidgetHost().deleteAppWidgetId(appWidgetId);
        }
    }

    /**
     * Widgets with a configure activity are configured first and their result arrives as
     * REQUEST_CREATE_APPWIDGET; others skip straight to that step by calling onActivityResult
     * directly with the same data.
     */
    void addAppWidget(Intent data) {
        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidget = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        if (appWidget.configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            intent.setComponent(appWidget.configure);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
        } else {
            onActivityResult(REQUEST_CREATE_APPWIDGET, RESULT_OK, data);
        }
    }

    /**
     * Converts the widget's minimum size from dp to pixels, asks the current start screen how many
     * cells that covers, and pins a WidgetTile with those spans at 0,0. Example: a minWidth of 110
     * dp on a density 3 display becomes 330 px before rectToCell.
     */
    private void completeAddAppWidget(Intent data) {
        int appWidgetId = data.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

        StartScreen startScreen = getCurrentStartScreen();
        Resources res = this.getResources();
        int[] spans = startScreen.rectToCell(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appWidgetInfo.minWidth, res.getDisplayMetrics()),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appWidgetInfo.minHeight, res.getDisplayMetrics()));
        WidgetTile widgetTile = new WidgetTile(appWidgetId, appWidgetInfo, 0, 0, spans[0], spans[1]);
        startScreen.pinTile(widgetTile);
        if (isEditMode())
            selectEditModeTile(null, widgetTile);
    }

    @Override
    public LauncherAppWidgetHost getAppWidgetHost() {
        return mAppWidgetHost;
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    /**
     * With system bars the result is a copy of the usable size plus the navigation bar (added to
     * the width in landscape, the height in portrait) plus the status bar height dimension.
     * Example: 1080x1794 usable, a 126 px bar and a 72 px status bar give 1080x1992.
     */
    public Point getScreenSize(boolean withSystemBars) {
        Point point;
        if (withSystemBars) {
            point = new Point(mScreenSize);
            Point navBarDimensions = getNavigationBarSize();
            int navBarSize;
            if (isLandscape())
                navBarSize = navBarDimensions.x;
            else
                navBarSize = navBarDimensions.y;
            if (isLandscape())
                point.x += navBarSize;
            else
                point.y += navBarSize;
            point.y += getResources().getDimension(R.dimen.status_bar_height);
        } else {
            // Without bars the stored point itself is returned, not a copy.
            point = mScreenSize;
        }
        return point;
    }

    public Point getNavigationBarSize() {
        return mNavBarSize;
    }

    /**
     * Sends the pager position to the wallpaper as an x offset from 0 to 1; with scroll_wallpaper
     * off it holds the wallpaper at the middle. Nothing happens until the pager is attached to a
     * window, since the offsets need its token.
     */
    public void repositionWallpaper(float positionOffset) {
        if (mViewPager != null) {
            IBinder windowToken = mViewPager.getWindowToken();
            if (windowToken != null) {
                WallpaperManager wm = WallpaperManager.getInstance(this);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs.getBoolean("scroll_wallpaper", true))
                    wm.setWallpaperOffsets(windowToken, positionOffset, 0);
                else
                    wm.setWallpaperOffsets(windowToken, 0.5f, 0);
            }
        }
    }

    /**
     * Called from the page transformer with the All Apps page's position: 0 when it fills the
     * screen, -1 or 1 when fully off. The closer it is, the darker the scrim over the wallpaper
     * and the further the pinned tiles slide sideways. Example: at -0.25 both factors are 0.75,
     * the background alpha is round(175 * 0.75) = 131 and the top fade alpha 0.25.
     */
    public void updateAllAppsBackground(float positionOffset) {
        // Adjust all apps background to match view pager
        float fadeSpeed = 0;
        float scrollSpeed = 0;
        // Outside the open range -1 to 1 both factors stay 0; inside it each is 1 minus the
        // distance from 0.
        if ((positionOffset <= -1) || (positionOffset >= 1)) {
            fadeSpeed = 0;
            scrollSpeed = 0;
        } else if ((positionOffset <= 0) || (positionOffset <= 1)) {
            if (positionOffset <= 0)
                fadeSpeed = positionOffset + 1;
            else
                fadeSpeed = 1 - positionOffset;

            if (positionOffset <= 0)
                scrollSpeed = positionOffset + 1;
            else
                scrollSpeed = 1 - positionOffset;
        } else if (positionOffset == 0) {
            fadeSpeed = 1;
            scrollSpeed = 1;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the wallpaper background style is tinted; the colour is the theme's colorBackground
        // when it resolves to a colour, else opaque black, and only its RGB is kept with the
        // computed alpha.
        if (prefs.getString("background_style", "wallpaper").equals("wallpaper")) {
            int bgColor = 0xff000000;
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                bgColor = typedValue.data;
            }
            View contentView = findViewById(R.id.main_content);
            View topFade = findViewById(R.id.top_fade);
            if (contentView != null) {
                contentView.setBackgroundColor(Color.argb(Math.round(175 * fadeSpeed), Color.red(bgColor), Color.green(bgColor), Color.blue(bgColor)));
            }
            if (topFade != null) {
                topFade.setAlpha(1 - fadeSpeed);
            }
        }
        // With at least two pages, the last start screen's tiles slide by a share of the gap to
        // the left of the centred grid. The gap comes from the measured width once laid out,
        // before that from the screen width minus both tile margins. Example: a 1000 px grid with
        // 4 columns of 200 px gives 500 - 400 = 100 px, moved by 100 times the scroll factor.
        if (mPagerAdapter.getCount() >= 2) {
            Fragment startScreen = mPagerAdapter.getItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());
            if (startScreen instanceof StartScreen && startScreen.getView() != null) {
                View pinnedTiles = startScreen.getView().findViewById(R.id.pinnedTiles);
                if (pinnedTiles != null) {
                    int singleTileSize = ((StartScreen) startScreen).getSingleTileSize();
                    int numTileColumns = ((StartScreen) startScreen).getNumTileColumns();
                    int margins = Math.round(((getScreenSize(false).x - (getResources().getDimension(R.dimen.tile_horizontal_margin) * 2)) / 2) - (singleTileSize * numTileColumns / 2));
                    if (pinnedTiles.getWidth() > 0)
                        margins = Math.round(pinnedTiles.getWidth() / 2 - (singleTileSize * numTileColumns / 2));
                    pinnedTiles.setTranslationX(margins * scrollSpeed);
                }
            }
        }
    }

    @Override
    public Integer getEditModeButtonsHeight() {
        return mEditModeButtonsHeight;
    }

    public boolean isEditMode() {
        return isEditMode(false);
    }

    /**
     * With ignoreLocked false, a locked start screen reports no edit mode even while the flag is
     * set; the pager adapter, back and menu handling pass true so locking never changes the page
     * layout.
     */
    @Override
    public boolean isEditMode(boolean ignoreLocked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return (mEditMode && (ignoreLocked || !prefs.getBoolean("start_locked", false)));
    }

    /**
     * The theme may supply the icons through drawableIconLock and drawableIconLockOpen; the white
     * icons are used when it does not.
     */
    public synchronized void updateLockIcon() {
        ImageButton lockButton = (ImageButton) findViewById(R.id.lockButton);
        if (lockButton != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("start_locked", false)) {
                // Locked Icon
                TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.drawableIconLock});
                int attributeResourceId = typedArray.getResourceId(0, R.drawable.ic_lock_white_24dp);
                lockButton.setImageResource(attributeResourceId);
                typedArray.recycle();
            } else {
                // Unlocked Icon
                TypedArray typedArray = getTheme().obtainStyledAttributes(new int[]{R.attr.drawableIconLockOpen});
                int attributeResourceId = typedArray.getResourceId(0, R.drawable.ic_lock_open_white_24dp);
                lockButton.setImageResource(attributeResourceId);
                typedArray.recycle();
            }
        }
    }

    @Override
    public Tile getSelectedEditModeTile() {
        // Null outside effective edit mode, including while locked; the touch listener relies on
        // this to ignore drags then.
        return isEditMode() ? mEditModeSelectedTile : null;
    }

    /**
     * Stores the selection and arms a drag from the touched view only in effective edit mode;
     * every start screen is told of the passed tile either way.
     */
    @Override
    public synchronized void selectEditModeTile(View view, Tile tile) {
        if (isEditMode()) {
            mEditModeSelectedTile = tile;
            setPendingDragView(view);
        } else {
            mEditModeSelectedTile = null;
        }
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof StartScreen)
                ((StartScreen) fragment).selectedEditModeTile(tile);
        }
    }

    public void startEditMode(Tile selectedTile, boolean animateControls) {
        startEditMode(null, selectedTile, animateControls);
    }

    /**
     * Sets the raw flag first so isEditMode and the pager count already see edit mode;
     * notifyDataSetChanged then drops the All Apps page because getItemPosition returns
     * POSITION_NONE for it. While locked the flag is on but no tile is selected.
     */
    @Override
    public synchronized void startEditMode(View view, Tile selectedTile, final boolean animateControls) {
        updateLockIcon();
        mEditMode = true;
        if (isEditMode()) {
            mEditModeSelectedTile = selectedTile;
            setPendingDragView(view);
        } else {
            mEditModeSelectedTile = null;
        }
        mPagerAdapter.notifyDataSetChanged();
        // Show All Apps fade to match view pager
        updateAllAppsBackground(1);
        final View lockButtonWrapper = findViewById(R.id.lockButtonWrapper);
        final View editModeButtons = findViewById(R.id.editModeButtons);

        // Adjust padding on start screens
        editModeButtons.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Waits for the first layout that gives the buttons bar a real height, stores it
                // for dragTile and the screens' padding, then unregisters so this runs once per
                // call.
                if (editModeButtons.getHeight() > 0) {
                    mEditModeButtonsHeight = editModeButtons.getHeight();
                    // Call update padding so pinned tiles adhere to the new buttons height
                    for (int i = 0; i < mPagerAdapter.getCount(); i++) {
                        Fragment fragment = mPagerAdapter.getItem(i);
                        if (fragment instanceof StartScreen)
                            ((StartScreen) fragment).updatePinnedTilesPadding(animateControls);
                    }
                    editModeButtons.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Show Edit Mode
        if (animateControls) {
            Animation lockButtonAnim = AnimationUtils.loadAnimation(this, R.anim.lock_button_in);
            lockButtonWrapper.startAnimation(lockButtonAnim);
            Animation editModeButtonsAnim = AnimationUtils.loadAnimation(this, R.anim.edit_mode_buttons_in);
            editModeButtons.startAnimation(editModeButtonsAnim);
        } else {
            // Without animation the controls are set straight to full opacity and no offset, so
            // they appear at once in their resting place.
            lockButtonWrapper.setAlpha(1);
            lockButtonWrapper.setTranslationX(0);
            lockButtonWrapper.setTranslationY(0);
            editModeButtons.setAlpha(1);
            editModeButtons.setTranslationX(0);
            editModeButtons.setTranslationY(0);
        }
        lockButtonWrapper.setVisibility(View.VISIBLE);
        editModeButtons.setVisibility(View.VISIBLE);
        // Screens are told last, after the controls are visible and the selection is stored.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof StartScreen)
                ((StartScreen) fragment).startedEditMode(selectedTile, animateControls);
        }
    }

    /**
     * Clears every edit and drag flag, brings back the All Apps page through notifyDataSetChanged,
     * plays the out animations, hides the controls and then notifies each screen. Pending
     * auto-scroll and page-change runnables check these flags and stop on their next run.
     */
    @Override
    public synchronized void endEditMode() {
        mEditMode = false;
        mEditModeSelectedTile = null;
        mEditModeDraggingTile = false;
        mEditModeDraggingTileView = null;
        mDragViewPagerChangePending = false;
        mDragScrollingUp = false;
        mDragScrollingDown = false;
        mPagerAdapter.notifyDataSetChanged();
        // Hide All Apps fade to match view pager
        updateAllAppsBackground(1);
        final View lockButtonWrapper = findViewById(R.id.lockButtonWrapper);
        final View editModeButtons = findViewById(R.id.editModeButtons);
        // Hide Edit Mode
        Animation lockButtonAnim = AnimationUtils.loadAnimation(this, R.anim.lock_button_out);
        lockButtonWrapper.startAnimation(lockButtonAnim);
        Animation editModeButtonsAnim = AnimationUtils.loadAnimation(this, R.anim.edit_mode_buttons_out);
        editModeButtons.startAnimation(editModeButtonsAnim);
        lockButtonWrapper.setVisibility(View.GONE);
        editModeButtons.setVisibility(View.GONE);
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof StartScreen)
                ((StartScreen) fragment).endedEditMode();
        }
    }

    @Override
    public synchronized void setPendingDragView(View view) {
        // Only views inside a TilesGridView can start a drag; any other view, or a detached one,
        // clears the pending view.
        if ((view != null) && (view.getParent() != null) && (view.getParent() instanceof TilesGridView))
            mTileViewPendingDrag = view;
        else
            mTileViewPendingDrag = null;
    }

    @Override
    public View getPendingDragView() {
        return mTileViewPendingDrag;
    }

    @Override
    public synchronized void resetPendingDragView() {
        mTileViewPendingDrag = null;
    }

    /**
     * Starts a drag at most once per gesture: a new view for the tile is made on the main content
     * at the drag scale, the tile leaves its grid or folder, the remaining positions are recorded
     * so make-space passes can restore them, and a first dragTile call places the view under the
     * finger.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized void startDraggingTile(View view, final Tile tile, float startX, float startY, float initialX, float initialY) {
        if (isEditMode() && view != null && !isDraggingTile()) {
            final StartScreen startScreen = getCurrentStartScreen();
            if (startScreen != null) {
                if (tile instanceof FolderTile)
                    ((FolderTile) tile).collapse(startScreen);
                // Re-draw the tile on the main container
                ViewGroup mainContent = (ViewGroup) findViewById(R.id.main_content);
                if (mainContent != null) {
                    View oldView = view;
                    // A fresh view from the adapter replaces the grid's one; the old view is
                    // removed from its parent, and that parent stops intercepting touches so the
                    // pager or scroll view does not take over the gesture.
                    view = startScreen.getAdapter().getView(tile, null, mainContent, true);
                    ViewGroup parent = (ViewGroup) oldView.getParent();
                    if (parent == null || !parent.equals(mainContent)) {
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                            parent.removeView(oldView);
                        }
                        // The same drag scale is applied in draggingTileMakeSpaceAsync, which
                        // shrinks it by a further 0.8 over a folder target.
                        float scale = 0.93333333f;
                        view.setScaleX(scale);
                        view.setScaleY(scale);
                        tile.setScaleX(scale);
                        tile.setScaleY(scale);
                        // The floating view's size is the tile's rect as the grid lays it out in
                        // edit mode.
                        Rect rect = tile.getRect(startScreen.getNumTileColumns());
                        TilesGridView.getActualTilePosition(rect, startScreen.getSingleTileSize(),
                                startScreen.getNumTileColumns(), isEditMode(), false, 0.8f,
                                getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));
                        mainContent.addView(view, new ViewGroup.LayoutParams(rect.width(), rect.height()));
                    }
                }

                // Take the dragged tile out of its grid while it is being dragged
                if (tile.isInFolder())
                    tile.getParentFolder().getAdapter().remove(tile);
                else {
                    startScreen.getAdapter().remove(tile);
                    collapseAllFolders();
                }
                // Recorded after the dragged tile is removed, so every later resetTilePositions
                // restores the other tiles to where they were when the drag began.
                startScreen.setOriginalTilePositions();
                resetPendingDragView();
                mEditModeDraggingTile = true;
                mEditModeSelectedTile = tile;
                mEditModeDraggingTileView = view;
                // initialX and initialY are the offset from the touch point to the view's corner,
                // kept for every later move and for the drop.
                mDraggingTileOffsetX = initialX;
                mDraggingTileOffsetY = initialY;
                try {
                    dragTile(view, tile, startX, startY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Single-position form: the old position equals the new one, so the move counts as still and
     * the quicker 200 ms make-space timing applies.
     */
    public void dragTile(final View view, final Tile tile, float x, float y) {
        dragTile(view, tile, x, y, x, y);
    }

    /**
     * On each move: repositions the floating view, arms a page change if held near a pager edge,
     * auto-scrolls near the top or bottom of the tiles, updates the drop target and schedules a
     * make-space pass. Called from the touch listener and again from the page-change runnable.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized void dragTile(final View view, final Tile tile, float x, float y, final float oldX, final float oldY) {
        if (isEditMode()) {
            // Move view to dragged position
            setDraggingTilePosition(view, x, y);

            // Check if dragged to edge of screen to drop on left/right screens
            int edgeSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics()));
            final StartScreen startScreen = getCurrentStartScreen();
            Rect pagerLocation = new Rect();
            mViewPager.getGlobalVisibleRect(pagerLocation);
            // The left edge only works when there is a page to the left, because canAddStartScreen
            // always returns false in this adapter.
            if (x <= (pagerLocation.left + edgeSize) && (mViewPager.getCurrentItem() > 0 || mPagerAdapter.canAddStartScreen())) {
                // Hovering over left edge
                if (!mDragViewPagerChangePending) {
                    if (mDragViewPagerChangeHandler != null && mDragViewPagerChangeRunnable != null)
                        mDragViewPagerChangeHandler.removeCallbacks(mDragViewPagerChangeRunnable);
                    mDragViewPagerChangeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Runs one second later, and only if the tile is still held at the
                            // edge in edit mode.
                            if (mDragViewPagerChangePending && isEditMode() && isDraggingTile()) {
                                if (mViewPager.getCurrentItem() > 0 || mPagerAdapter.canAddStartScreen()) {
                                    // Adding a screen puts the new one at index 0 and shifts the
                                    // rest right, so the current index is bumped by one before
                                    // moving left onto it.
                                    if (mViewPager.getCurrentItem() == 0 && mPagerAdapter.canAddStartScreen()) {
                                        mPagerAdapter.addStartScreen();
                                        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, false);
                                    }
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);

                                    // Remove tile from folder
                                    if (tile.isInFolder()) {
                                        tile.getParentFolder().collapse(startScreen);
                                        tile.getParentFolder().removeTile(tile);
                                    }

                                    // Reset tile positions and update layout
                                    new AsyncTask<StartScreen, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(StartScreen[] startScreens) {
                                            // Move out of overlap
                                            boolean changed = startScreens[0].resetTilePositions(tile);
                                            // Check if moving a tile can join up the tiles
                                            changed = (startScreens[0].removeEmptyRows()) ||
                                                    changed;
                                            return changed;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            if (result != null && result && startScreen.getAdapter() != null)
                                                startScreen.getAdapter().notifyDataSetChanged();
                                        }
                                    }.execute(startScreen);
                                }

                                // Resetting LastRun forces the recursive dragTile call to run a
                                // make-space pass at once on the new page; if the finger is still
                                // in the strip, that call also arms the next page change, so
                                // holding keeps paging every second.
                                mDraggingTileMakeSpaceLastRun = 0;
                                mDragViewPagerChangePending = false;
                                // Drag tile again to make space in the next tile
                                dragTile(view, tile, x, y, oldX, oldY);
                            }
                            mDragViewPagerChangePending = false;
                        }
                    };
                    mDragViewPagerChangePending = true;
                    mDragViewPagerChangeHandler.postDelayed(mDragViewPagerChangeRunnable, 1000);

                    View leftFade = findViewById(R.id.left_fade);
                    if (leftFade != null && leftFade.getVisibility() != View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                        leftFade.startAnimation(anim);
                        leftFade.setVisibility(View.VISIBLE);
                    }
                }
            } else if (x >= (pagerLocation.right - edgeSize) && (mViewPager.getCurrentItem() < (mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset()))) {
                // Hovering over right edge
                if (!mDragViewPagerChangePending) {
                    if (mDragViewPagerChangeHandler != null && mDragViewPagerChangeRunnable != null)
                        mDragViewPagerChangeHandler.removeCallbacks(mDragViewPagerChangeRunnable);
                    mDragViewPagerChangeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (mDragViewPagerChangePending && isEditMode() && isDraggingTile()) {
                                if (mViewPager.getCurrentItem() < (mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset())) {
                                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);

                                    // Remove tile from folder
                                    if (tile.isInFolder()) {
                                        tile.getParentFolder().collapse(startScreen);
                                        tile.getParentFolder().removeTile(tile);
                                    }

                                    // Reset tile positions and update layout
                                    new AsyncTask<StartScreen, Void, Boolean>() {
                                        @Override
                                        protected Boolean doInBackground(StartScreen[] startScreens) {
                                            // Move out of overlap
                                            boolean changed = startScreens[0].resetTilePositions(tile);
                                            // Check if moving a tile can join up the tiles
                                            changed = (startScreens[0].removeEmptyRows()) ||
                                                    changed;
                                            return changed;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            if (result != null && result && startScreen.getAdapter() != null)
                                                startScreen.getAdapter().notifyDataSetChanged();
                                        }
                                    }.execute(startScreen);
                                }

                                mDraggingTileMakeSpaceLastRun = 0;
                                mDragViewPagerChangePending = false;
                                // Drag tile again to make space in the next tile
                                dragTile(view, tile, x, y, oldX, oldY);
                            }
                            mDragViewPagerChangePending = false;
                        }
                    };
                    mDragViewPagerChangePending = true;
                    mDragViewPagerChangeHandler.postDelayed(mDragViewPagerChangeRunnable, 1000);

                    View rightFade = findViewById(R.id.right_fade);
                    if (rightFade != null && rightFade.getVisibility() != View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                        rightFade.startAnimation(anim);
                        rightFade.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Outside both strips, any pending page change is dropped and visible edge hints
                // fade out.
                mDragViewPagerChangePending = false;
                if (mDragViewPagerChangeHandler != null && mDragViewPagerChangeRunnable != null)
                    mDragViewPagerChangeHandler.removeCallbacks(mDragViewPagerChangeRunnable);
                View leftFade = findViewById(R.id.left_fade);
                if (leftFade != null && leftFade.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    leftFade.startAnimation(anim);
                    leftFade.setVisibility(View.INVISIBLE);
                }
                View rightFade = findViewById(R.id.right_fade);
                if (rightFade != null && rightFade.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    rightFade.startAnimation(anim);
                    rightFade.setVisibility(View.INVISIBLE);
                }
            }

            if (startScreen != null) {
                // Check if hovering over edge of visible part for auto-scroll
                boolean scrolled = false;

                // The touch y is moved into the scrolled grid's coordinates by adding scroll minus
                // top padding, and x is made relative to the centred tile area. Example: scrollY
                // 400 and paddingTop 100 turn y 500 into 800.
                int offsetX = 0;
                int childStart = 0;
                float childY = y;
                if (startScreen.getView() != null) {
                    BounceScrollView pinnedTilesScrollView = (BounceScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
                    if (pinnedTilesScrollView != null) {
                        childStart = pinnedTilesScrollView.getScrollY() - pinnedTilesScrollView.getPaddingTop();
                        childY = y + childStart;
                    }
                    TilesGridView pinnedTiles = (TilesGridView) startScreen.getView().findViewById(R.id.pinnedTiles);
                    if (pinnedTiles != null) {
                        int tilesAreaWidth = startScreen.getNumTileColumns() * startScreen.getSingleTileSize();
                        offsetX = (pinnedTiles.getMeasuredWidth() - tilesAreaWidth) / 2;
                    }
                }
                final float finalChildY = childY;
                final int finalOffsetX = offsetX;

                // The drop target uses the floating view's corner, touch plus offset, rather than
                // the finger position.
                startScreen.applyDropTargetPosition(tile, Math.round((mDraggingTileOffsetX + x) - offsetX),
                        Math.round(mDraggingTileOffsetY + y));
                if (startScreen.getView() != null) {
                    final BounceScrollView pinnedTilesScrollView = (BounceScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
                    if (pinnedTilesScrollView != null) {
                        Rect location = new Rect();
                        pinnedTilesScrollView.getGlobalVisibleRect(location);

                        // Scroll lines: 20 dp below the top padding, and 20 dp above the bottom
                        // padding, raised in portrait by half the edit buttons bar height.
                        final int targetScrollUpY = location.top + edgeSize + pinnedTilesScrollView.getPaddingTop();
                        final int targetScrollDownY;
                        if (isLandscape())
                            targetScrollDownY = location.bottom - edgeSize - pinnedTilesScrollView.getPaddingBottom();
                        else
                            targetScrollDownY = location.bottom - edgeSize - pinnedTilesScrollView.getPaddingBottom() - getEditModeButtonsHeight() / 2;

                        if (y <= targetScrollUpY) {
                            if (pinnedTilesScrollView.getScrollY() > 0) {
                                // A new runnable starts only when not already scrolling this way
                                // or when the finger has moved; otherwise the running loop carries
                                // on.
                                if (!mDragScrollingUp || mDragScrollingLastY != y) {
                                    mDragScrollingDown = false;
                                    if (mDragScrollHandler != null && mDragScrollRunnable != null)
                                        mDragScrollHandler.removeCallbacks(mDragScrollRunnable);

                                    // Scroll up repeatedly while held at the edge
                                    mDragScrollRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDragScrollingUp) {
                                                // Scroll amount depends on distance past the edge
                                                int amount = Math.round((y - targetScrollUpY) / 2);
                                                // Scroll up by at least one pixel
                                                if (amount > -1)
                                                    amount = -1;
                                                // Example: 30 px above the line scrolls 15 px up per
                                                // step; close to the line the minimum 1 px step
                                                // applies.
                                                pinnedTilesScrollView.scrollBy(0, amount);
                                                // The loop repeats every 10 ms only while the last
                                                // reported y is unchanged; any new move replaces it
                                                // with a fresh runnable.
                                                if (mDragScrollingLastY == y)
                                                    mDragScrollHandler.postDelayed(this, 10);
                                            }
                                        }
                                    };
                                    mDragScrollingUp = true;
                                    mDragScrollingLastY = y;
                                    mDragScrollRunnable.run();
                                }
                                scrolled = true;
                            }
                        } else if (y >= targetScrollDownY) {
                            if (pinnedTilesScrollView.getScrollY() < pinnedTilesScrollView.getMaxScrollY()) {
                                if (!mDragScrollingDown || mDragScrollingLastY != y) {
                                    mDragScrollingUp = false;
                                    if (mDragScrollHandler != null && mDragScrollRunnable != null)
                                        mDragScrollHandler.removeCallbacks(mDragScrollRunnable);

                                    // Scroll down repeatedly while held at the edge
                                    mDragScrollRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDragScrollingDown) {
                                                // Scroll amount depends on distance past the edge
                                                int amount = Math.round((y - targetScrollDownY) / 2);
                                                // At least 1 px down per step, however close the
                                                // finger is to the line.
                                                if (amount < 1)
                                                    amount = 1;
                                                pinnedTilesScrollView.scrollBy(0, amount);
                                                if (mDragScrollingLastY == y)
                                                    mDragScrollHandler.postDelayed(this, 10);
                                            }
                                        }
                                    };
                                    mDragScrollingDown = true;
                                    mDragScrollingLastY = y;
                                    mDragScrollRunnable.run();
                                }
                                scrolled = true;
                            }
                        }
                    }
                }
                // Both scroll flags drop as soon as the tile leaves the scroll zones, which stops
                // the runnables at their next check.
                if (!scrolled) {
                    mDragScrollingUp = false;
                    mDragScrollingDown = false;
                }

                // Resets tile positions and shows where it will be placed
                if (mDraggingTileMakeSpaceHandler != null && mDraggingTileMakeSpaceRunnable != null)
                    mDraggingTileMakeSpaceHandler.removeCallbacks(mDraggingTileMakeSpaceRunnable);
                if (!mDragScrollingUp && !mDragScrollingDown) {
                    // If not scrolling (since scrolling delays)
                    mDraggingTileMakeSpaceRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Passes the finger position in grid terms, x relative to the tile
                            // area and y in scrolled coordinates, which is what the hover-target
                            // check uses.
                            draggingTileMakeSpaceAsync(view, tile, x - finalOffsetX, finalChildY, startScreen, true, new DraggingTileMakeSpaceCallback() {
                                @Override
                                public void onChangeTilePositionsLayoutDone(final Tile hoveringOverTile) {
                                }

                                @Override
                                public void onCancelled() {
                                }

                                @Override
                                public void onSuccess(Tile hoveringOverTile) {
                                    // Completion time throttles the next pass.
                                    mDraggingTileMakeSpaceLastRun = System.currentTimeMillis();
                                }
                            });
                        }
                    };
                    // Run the runnable
                    float xDiff = x - oldX;
                    if (xDiff < 0)
                        xDiff = -xDiff;
                    float yDiff = y - oldY;
                    if (yDiff < 0)
                        yDiff = -yDiff;
                    // Movement under 0.02 dp counts as still: a pass then runs at most every 200
                    // ms, otherwise at most once a second, and a skipped pass is posted after the
                    // same delay. Example: a still finger 150 ms after the last pass waits another
                    // 200 ms.
                    float diffThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.02f,
                            getResources().getDisplayMetrics());
                    if (xDiff < diffThreshold && yDiff < diffThreshold) {
                        // Nearly still: update sooner
                        if (mDraggingTileMakeSpaceLastRun <= (System.currentTimeMillis() - 200)) {
                            mDraggingTileMakeSpaceRunnable.run();
                        } else {
                            mDraggingTileMakeSpaceHandler.postDelayed(mDraggingTileMakeSpaceRunnable, 200);
                        }
                    } else if (mDraggingTileMakeSpaceLastRun <= (System.currentTimeMillis() - 1000)) {
                        mDraggingTileMakeSpaceRunnable.run();
                    } else {
                        mDraggingTileMakeSpaceHandler.postDelayed(mDraggingTileMakeSpaceRunnable, 1000);
                    }
                }
            }
        }
    }

    /**
     * Ends the drag: places the view, clears scroll and page-change state, fixes the drop target
     * and runs one final make-space pass that cannot be cancelled. If the tile hovers over another
     * tile it joins or forms a folder; otherwise it animates into its grid slot.
     */
    @SuppressLint("NewApi")
    @Override
    public synchronized void dropTile(final View view, final Tile tile, float x, float y) {
        if (isEditMode()) {
            // Move view to dragged position
            setDraggingTilePosition(view, x, y);
            resetPendingDragView();
            mEditModeDraggingTileView = null;
            // Always reset the scrolling
            mDragViewPagerChangePending = false;
            mDragScrollingUp = false;
            mDragScrollingDown = false;

            final StartScreen startScreen = getCurrentStartScreen();
            if (startScreen != null) {
                // Main content coordinates of the view's corner, the starting point of the drop
                // animation.
                final int mainX = Math.round(mDraggingTileOffsetX + x);
                final int mainY = Math.round(mDraggingTileOffsetY + y);

                int offsetChildX = 0;
                // Holds only scroll minus padding here; the touch y is added when it is passed on.
                int childY = 0;
                if (startScreen.getView() != null) {
                    BounceScrollView pinnedTilesScrollView = (BounceScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
                    if (pinnedTilesScrollView != null) {
                        childY = pinnedTilesScrollView.getScrollY() - pinnedTilesScrollView.getPaddingTop();
                    }
                    TilesGridView pinnedTiles = (TilesGridView) startScreen.getView().findViewById(R.id.pinnedTiles);
                    if (pinnedTiles != null) {
                        int tilesAreaWidth = startScreen.getNumTileColumns() * startScreen.getSingleTileSize();
                        offsetChildX = (pinnedTiles.getMeasuredWidth() - tilesAreaWidth) / 2;
                    }
                }
                final int finalOffsetChildX = offsetChildX;

                startScreen.applyDropTargetPosition(tile, Math.round((mDraggingTileOffsetX + x) - offsetChildX),
                        Math.round(mDraggingTileOffsetY + y));
                // The chosen slot becomes the tile's original position before the final pass.
                tile.setOriginalTilePosition();

                // Resets tile positions and shows what it will look like on the start screen
                draggingTileMakeSpaceAsync(view, tile, x - offsetChildX, y + childY, startScreen, false, new DraggingTileMakeSpaceCallback() {
                    @Override
                    public void onChangeTilePositionsLayoutDone(Tile hoveringOverTile) {
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onSuccess(final Tile hoveringOverTile) {
                        // Dropped on a tile: an existing folder takes it, otherwise a new
                        // FolderTile wraps the target tile. The adapter is created on demand and
                        // every child is linked to the folder before the dragged tile is
                        // positioned and added.
                        if (hoveringOverTile != null) {
                            mEditModeDraggingTile = false;
                            FolderTile folder;
                            if (hoveringOverTile instanceof FolderTile)
                                folder = (FolderTile) hoveringOverTile;
                            else {
                                folder = new FolderTile(hoveringOverTile, false);
                                folder.setOriginalTilePosition();
                            }
                            if (folder.getAdapter() == null)
                                folder.createAdapter(startScreen, startScreen.getNumTileColumns(), startScreen.getSingleTileSize());
                            for (int i = 0; i < folder.getTiles().size(); i++) {
                                Tile childTile = folder.getTiles().get(i);
                                childTile.setParentFolder(folder);
                            }
                            folder.getAdapter().applyNewTilePosition(tile);
                            folder.addTile(tile);

                            if (view != null) {
                                ViewGroup parent = (ViewGroup) view.getParent();
                                if (parent != null)
                                    parent.removeView(view);
                                // A new folder replaces the target tile in the screen adapter; an
                                // existing folder is already in place. The screens are then saved
                                // and empty rows removed.
                                if (!hoveringOverTile.equals(folder))
                                    startScreen.getAdapter().replace(hoveringOverTile, folder);
                                savePinnedTilesToDb();

                                // Reset tile positions and update layout
                                new AsyncTask<StartScreen, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(StartScreen[] startScreens) {
                                        // Remove empty rows
                                        boolean changed = startScreens[0].removeEmptyRows();
                                        return !isCancelled() && changed;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean result) {
                                        if (result != null && result && !isCancelled() && startScreen.getAdapter() != null)
                                            startScreen.getAdapter().notifyDataSetChanged();
                                    }
                                }.execute(startScreen);

                                // The folder is selected; the view was just detached, so
                                // setPendingDragView clears the pending view.
                                selectEditModeTile(view, folder);
                            }
                        } else {
                            if (view != null) {
                                // The target is worked out again after the pass, then the view
                                // slides from the drop point into the slot.
                                startScreen.applyDropTargetPosition(tile, Math.round((x + mDraggingTileOffsetX) - finalOffsetChildX),
                                        Math.round(y + mDraggingTileOffsetY));
                                tile.setOriginalTilePosition();

                                // Animate the tile into its grid position
                                doDropTileAnimation(view, tile, startScreen, mainX, mainY);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Works out where the tile's grid cell is on screen and slides the floating view there in 200
     * ms; when the slide ends the view is removed, the tile goes back into its folder or the
     * screen adapter, positions are saved and empty rows removed.
     */
    private void doDropTileAnimation(final View view, final Tile tile, final StartScreen startScreen, final float animX, final float animY) {
        try {
            Rect rect = tile.getRect(startScreen.getNumTileColumns());
            if (tile.isInFolder()) {
                FolderTile folder = tile.getParentFolder();
                if (folder != null) {
                    // Tiles in a folder sit below the folder tile, so its y and height plus 1, in
                    // the same units as the rect, are added to both edges.
                    rect.top = rect.top + folder.getY() + folder.getHeight() + 1;
                    rect.bottom = rect.bottom + folder.getY() + folder.getHeight() + 1;
                }
            }
            TilesGridView.getActualTilePosition(rect, startScreen.getSingleTileSize(), startScreen.getNumTileColumns(),
                    isEditMode(), false, 0.8f, getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));
            int fromX = rect.left;
            int fromY = rect.top;

            if (startScreen.getView() != null) {
                View pinnedTiles = startScreen.getView().findViewById(R.id.pinnedTiles);
                if (pinnedTiles != null) {
                    int tilesAreaWidth = startScreen.getNumTileColumns() * startScreen.getSingleTileSize();
                    int offsetX = (pinnedTiles.getMeasuredWidth() - tilesAreaWidth) / 2;

                    Rect parentRect = new Rect();
                    pinnedTiles.getGlobalVisibleRect(parentRect);

                    // The grid rect becomes global by adding the grid's visible left and top, its
                    // padding and the centring offset.
                    fromX = fromX + parentRect.left + pinnedTiles.getPaddingLeft() + offsetX;
                    fromY = fromY + parentRect.top + pinnedTiles.getPaddingTop();
                }

                ScrollView pinnedTilesScrollView = (ScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
                if (pinnedTilesScrollView != null) {
                    int adjustY = 0;
                    if (tile.isInFolder())
                        adjustY = getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space);
                    int diffFix = 0;
                    // Scrolled content sits higher on screen, so scroll minus padding is
                    // subtracted. Example: outside a folder with no scroll and 100 px padding this
                    // is -100, clamped to 0, leaving fromY unchanged; with scrollY 300 it is 200
                    // and fromY moves up 200 px.
                    diffFix = pinnedTilesScrollView.getScrollY() - (pinnedTilesScrollView.getPaddingTop() + adjustY);
                    // Do not shift further than the folder adjustment
                    if (diffFix < -adjustY)
                        diffFix = -adjustY;
                    fromY -= diffFix;
                }
            }

            // Slides the view's drawing from where it was dropped to the slot; the view's own
            // position never changes.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, fromX - animX, 0, fromY - animY);
            translateAnimation.setDuration(200);
            translateAnimation.setInterpolator(new DecelerateInterpolator());
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @SuppressLint("NewApi")
                @Override
                public void onAnimationEnd(Animation animation) {
                    // The drag flag clears here, after the slide, not at drop time.
                    mEditModeDraggingTile = false;
                    // Remove from main content and add back to tiles grid view
                    ViewGroup parent = (ViewGroup) view.getParent();
                    if (parent != null)
                        parent.removeView(view);

                    if (tile.isInFolder()) {
                        tile.getParentFolder().getAdapter().add(tile);
                        startScreen.getAdapter().notifyDataSetChanged();
                    } else
                        startScreen.getAdapter().add(tile);

                    // Update database with tile position
                    savePinnedTilesToDb();

                    // Reset tile positions and update layout
                    new AsyncTask<StartScreen, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(StartScreen[] startScreens) {
                            // Remove empty rows
                            boolean changed = startScreens[0].removeEmptyRows();
                            return !isCancelled() && changed;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result != null && result && !isCancelled() && startScreen.getAdapter() != null)
                                startScreen.getAdapter().notifyDataSetChanged();
                        }
                    }.execute(startScreen);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(translateAnimation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast requires the floating view's layout params to be FrameLayout params; its margins
     * are the touch point plus the fixed offset.
     */
    private void setDraggingTilePosition(View view, float x, float y) {
        if (view != null) {
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) view.getLayoutParams();
            layout.topMargin = Math.round(mDraggingTileOffsetY + y);
            layout.leftMargin = Math.round(mDraggingTileOffsetX + x);
            view.setLayoutParams(layout);
        }
    }

    /**
     * Results of a make-space pass, delivered on the UI thread: onSuccess with the tile being
     * hovered over or null, onChangeTilePositionsLayoutDone after the grid relays out following a
     * change, and onCancelled when the result is null or the task was cancelled by then.
     */
    public interface DraggingTileMakeSpaceCallback {
        public void onSuccess(Tile hoveringOverTile);

        public void onChangeTilePositionsLayoutDone(Tile hoveringOverTile);

        public void onCancelled();
    }

    /**
     * One make-space pass: cancels the scheduled runnable and any running cancellable pass, then
     * in the background restores positions, removes empty rows, looks for a hover target and, when
     * there is none, pushes tiles aside; the UI thread then refreshes the grid and reports through
     * the callback. With controlAsyncCancelling true the task is stored so the next pass can
     * cancel it, and it stops at each checkpoint.
     */
    @SuppressLint("NewApi")
    private void draggingTileMakeSpaceAsync(final View view, final Tile tile, final float x, final float y, final StartScreen
            startScreen, final boolean controlAsyncCancelling, final DraggingTileMakeSpaceCallback callback) {
        // Cancel any scheduled runnable
        if (mDraggingTileMakeSpaceHandler != null && mDraggingTileMakeSpaceRunnable != null)
            mDraggingTileMakeSpaceHandler.removeCallbacks(mDraggingTileMakeSpaceRunnable);

        // Cancel any ongoing async task
        if (mDraggingTileMakeSpaceAsync != null)
            mDraggingTileMakeSpaceAsync.cancel(true);

        AsyncTask<StartScreen, Void, Boolean> task = new AsyncTask<StartScreen, Void, Boolean>() {
            private Tile mHoveringOverTile = null;

            @Override
            protected Boolean doInBackground(StartScreen[] startScreens) {
                mHoveringOverTile = null;
                // Resets tile positions and shows where it will be placed
                boolean changed = startScreens[0].resetTilePositions(tile);
                if (controlAsyncCancelling && isCancelled())
                    return false;

                // Remove rows left empty
                changed = (startScreens[0].removeEmptyRows()) || changed;
                if (controlAsyncCancelling && isCancelled())
                    return false;

                // Only tiles allowed in folders and not already in one look for a hover target;
                // everything else behaves as if none was found.
                if (tile.allowedInFolder() && !tile.isInFolder()) {
                    mHoveringOverTile = startScreens[0].setHoveringOverTile(x, y);
                }
                boolean isInFolder = mHoveringOverTile != null;

                if (controlAsyncCancelling && isCancelled())
                    return false;

                float scale;
                // Shrink the tile further while it hovers over a folder target
                if (isInFolder)
                    scale = 0.8f * 0.93333333f;
                else
                    scale = 0.93333333f;

                // Final copy for use on the UI thread
                final float finalScale = scale;
                // Scale changes only when both axes differ from the target; the view's real scale
                // is set at once and the animation runs from the old-to-new ratio back to 1.
                // Example: entering a folder target sets 0.8 times the drag scale and starts the
                // animation at a ratio of 1.25, so the tile appears to shrink from its drag size.
                if (tile.getScaleX() != finalScale && tile.getScaleY() != finalScale) {
                    runOnUiThread(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            if (view != null) {
                                // Animate in scale
                                ScaleAnimation scaleAnimation = new ScaleAnimation(view.getScaleX() / (finalScale), 1, view.getScaleY() / (finalScale), 1,
                                        Animation.RELATIVE_TO_SELF, 0.5f,
                                        Animation.RELATIVE_TO_SELF, 0.5f);
                                scaleAnimation.setDuration(200);
                                scaleAnimation.setInterpolator(new DecelerateInterpolator());
                                view.setScaleX(finalScale);
                                view.setScaleY(finalScale);
                                tile.setScaleX(finalScale);
                                tile.setScaleY(finalScale);
                                view.startAnimation(scaleAnimation);
                            }
                        }
                    });
                }

                if (controlAsyncCancelling && isCancelled())
                    return false;

                // Over a target the other tiles stay where they are, leaving the target under the
                // finger.
                if (!isInFolder) {
                    // Move tiles to make space for current tile
                    startScreens[0].makeSpaceInTiles(tile);
                }

                // Without cancellation control this is always true.
                return (!controlAsyncCancelling || !isCancelled());
            }

            @Override
            protected void onCancelled(Boolean aBoolean) {
                mHoveringOverTile = null;
                super.onCancelled(aBoolean);
            }

            @Override
            protected void onPostExecute(Boolean changed) {
                // The layout callback is registered only when something changed, and removes
                // itself after its first call.
                if (changed != null && !isCancelled()) {
                    if (changed && startScreen != null && startScreen.getAdapter() != null) {
                        startScreen.getAdapter().notifyDataSetChanged();
                        if (startScreen.getView() != null) {
                            final BounceScrollView pinnedTilesScrollView = (BounceScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
                            if (pinnedTilesScrollView != null) {
                                pinnedTilesScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        pinnedTilesScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        callback.onChangeTilePositionsLayoutDone(mHoveringOverTile);
                                    }
                                });
                            }
                        }
                    }
                    if (callback != null)
                        callback.onSuccess(mHoveringOverTile);
                } else {
                    if (callback != null)
                        callback.onCancelled();
                }
            }

        };

        // Only cancellable passes are remembered, so this method never cancels the drop's final
        // pass.
        if (controlAsyncCancelling)
            mDraggingTileMakeSpaceAsync = task;

        task.execute(startScreen);
    }

    @Override
    public boolean isDraggingTile() {
        return mEditModeDraggingTile;
    }

    @Override
    public Tile getDraggingTile() {
        return isEditMode() && isDraggingTile() ? mEditModeSelectedTile : null;
    }

    public View getDraggingTileView() {
        return isEditMode() ? mEditModeDraggingTileView : null;
    }

    @Override
    public boolean isAppPinned(App app) {
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof StartScreen) {
                if (((StartScreen) fragment).isAppPinned(app)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Switches to the last start screen, pins there, then reloads live tiles so the new tile gets
     * its badges.
     */
    @Override
    public void onPinApp(App app) {
        mViewPager.setCurrentItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());
        Fragment fragment = mPagerAdapter.getItem(mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset());
        if (fragment instanceof StartScreen) {
            ((StartScreen) fragment).pinApp(app);
            // Show notification badges for live tiles
            loadLiveTiles();
        }
    }

    @Override
    public void onUnpinApp(App app) {
        // Stops at the first screen that reports removing the app, so each call removes it from
        // one screen only.
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            Fragment fragment = mPagerAdapter.getItem(i);
            if (fragment instanceof StartScreen) {
                if (((StartScreen) fragment).unpinApp(app)) {
                    break;
                }
            }
        }
    }

    @Override
    public void onShowAllApps() {
        // The last page is All Apps only outside edit mode; in edit mode this shows the last start
        // screen.
        if (mPagerAdapter.getCount() >= 1)
            mViewPager.setCurrentItem(mPagerAdapter.getCount() - 1);
    }

    @Override
    public void onLockViewPager() {
        mViewPager.setPagingEnabled(false);
    }

    @Override
    public void onUnlockViewPager() {
        mViewPager.setPagingEnabled(true);
    }

    /**
     * Every start screen saves on a background task; the inclusive bound count - offset is the
     * last start screen index in both modes. Cleanup of old data is queued right after as its own
     * task.
     */
    @Override
    public void savePinnedTilesToDb() {
        // Save to db in background
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                for (int i = 0; i <= mPagerAdapter.getCount() - mPagerAdapter.getStartScreenOffset(); i++) {
                    StartScreen startScreen = (StartScreen) mPagerAdapter.getItem(i);
                    if (startScreen != null)
                        startScreen.savePinnedTilesToDb();
                }
                return null;
            }
        }.execute();
        deleteOldData();
    }

    /**
     * Deletes launch_dates rows for packages no longer installed and icon files in tile_icons
     * whose name does not match icon_<id>.png for a pinned_tiles row. Example: tile ids 5 and 9
     * keep icon_5.png and icon_9.png, and any other file there is deleted.
     */
    private void deleteOldData() {
        // Asynchronously delete any leftover data in the database from deleted tiles
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void[] params) {
                // Get all installed packages
                DbHelper dbHelper = new DbHelper(Start.this);
                final SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Each package is listed once even when several apps share it.
                ArrayList<String> installedPackages = new ArrayList<>();
                ArrayList<App> apps = AllApps.getInstalledApps(Start.this);
                for (App app : apps) {
                    String packageName = app.getPackageName();
                    if (!installedPackages.contains(packageName))
                        installedPackages.add(packageName);
                }

                // Check if we need to delete any launch dates from uninstalled apps
                Cursor dbLaunchDatesCursor = db.query("launch_dates", null, null, null,
                        null, null, null);
                if (dbLaunchDatesCursor != null) {
                    if (dbLaunchDatesCursor.getCount() > 0) {
                        if (dbLaunchDatesCursor.moveToFirst()) {
                            for (int t = 0; t < dbLaunchDatesCursor.getCount(); t++) {
                                try {
                                    String packageName = dbLaunchDatesCursor.getString(dbLaunchDatesCursor.getColumnIndex("package"));
                                    if (!installedPackages.contains(packageName))
                                        db.delete("launch_dates", "package = ?", new String[]{packageName});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dbLaunchDatesCursor.moveToNext();
                            }
                        }
                    }
                    dbLaunchDatesCursor.close();
                }

                // Get a list of all the tile icons
                ArrayList<String> tileIconFileNames = new ArrayList<>();
                Cursor dbTilesCursor = db.query("pinned_tiles", null, null, null, null,
                        null, "pos_y ASC, pos_x ASC");
                if (dbTilesCursor != null) {
                    if (dbTilesCursor.getCount() > 0) {
                        if (dbTilesCursor.moveToFirst()) {
                            for (int t = 0; t < dbTilesCursor.getCount(); t++) {
                                try {
                                    // File names follow the icon_<id>.png pattern, which is all
                                    // the directory scan compares against.
                                    tileIconFileNames.add("icon_" + dbTilesCursor.getLong(dbTilesCursor.getColumnIndex("id")) + ".png");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dbTilesCursor.moveToNext();
                            }
                        }
                    }
                    dbTilesCursor.close();
                }
                db.close();
                dbHelper.close();

                File iconDirectory = getDir("tile_icons", Context.MODE_PRIVATE);
                if (iconDirectory.exists()) {
                    for (File iconFile : iconDirectory.listFiles()) {
                        if (!tileIconFileNames.contains(iconFile.getName()))
                            iconFile.delete();
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns true when live tiles are off or unpurchased, below API 18, or when the app is listed
     * as a notification listener and NotificationListener is among the running services. Otherwise
     * it shows a dialog explaining what is missing, sets mPendingNotificationAccess and returns
     * false.
     */
    public boolean initLiveTilesNotificationPermission() {
        mPendingNotificationAccess = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("live_tiles_purchased", false) && prefs.getBoolean("live_tiles", true)) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Notification listeners need API 18
                return true;
            } else {
                // Secure setting listing enabled listener components; containing this package name
                // counts as enabled.
                String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
                boolean hasNotificationAccess = notificationListenerString != null && notificationListenerString.contains(getPackageName());
                boolean serviceNotRunning = false;
                boolean accessGranted = false;
                if (hasNotificationAccess) {
                    serviceNotRunning = true;
                    accessGranted = false;
                    // Check if the notification listener is actually running
                    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Enabled but not running means access has to be switched off and on again,
                    // which picks the first message below.
                    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                            accessGranted = true;
                            serviceNotRunning = false;
                            break;
                        }
                    }
                }
                if (!accessGranted) {
                    // Prompt for notification access
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Notification Access");
                    if (serviceNotRunning)
                        alert.setMessage("Cannot access notifications. Please turn off and back on notification access for this app to use live tiles");
                    else
                        alert.setMessage("You must enable notification access for this app in order to use live tiles");
                    alert.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            // Opens the system listener settings; when the user returns, onStart
                            // sees mPendingNotificationAccess still set and checks again.
                            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        }
                    });
                    alert.setNegativeButton("Deny Access", new DialogInterface.OnClickListener() {
                        @SuppressLint("CommitPrefEdits")
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Start.this);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            // Remembered, so initLiveTilesPermissions skips the notification
                            // access check from then on.
                            prefsEditor.putBoolean("live_tiles_notifications_denied", true);
                            prefsEditor.commit();

                            initLiveTilesPermissions();
                        }
                    });
                    mPendingNotificationAccess = true;
                    alert.create().show();
                    return false;
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * Does nothing while an access dialog is open. Past the notification access step, granted or
     * denied earlier, it requests the storage, calendar, contacts, call log and SMS permissions
     * when any is missing, unless a denial was stored or both notifications and badge counts are
     * off; otherwise it loads live tiles.
     */
    @Override
    public void initLiveTilesPermissions() {
        if (!mPendingNotificationAccess) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (prefs.getBoolean("live_tiles_notifications_denied", false) || initLiveTilesNotificationPermission()) {
                if (!prefs.getBoolean("live_tiles_permission_denied", false) &&
                        (prefs.getBoolean("live_tiles_notifications", true) || prefs.getBoolean("live_tiles_badge_counts", true)) &&
                        (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
                        )) {
                    // Ask for permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_CALENDAR,
                                    Manifest.permission.READ_CONTACTS,
                                    Manifest.permission.READ_CALL_LOG,
                                    Manifest.permission.READ_SMS
                            },
                            REQUEST_PERMISSION_LIVE_TILES
                    );
                } else {
                    // All granted
                    loadLiveTiles();
                }
            }
        }
    }

    /**
     * With live tiles enabled and purchased and the listener enabled and running, it asks for
     * current notifications by broadcast. Every other case calls setLiveTiles with empty data and
     * clearOld true, wiping previous badges.
     */
    @Override
    public void loadLiveTiles() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("live_tiles_purchased", false) && prefs.getBoolean("live_tiles", true)) {
            // Check for notification listener
            String notificationListenerString = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            if (notificationListenerString != null && notificationListenerString.contains(getPackageName())) {
                // Enabled notification listener
                boolean serviceRunning = false;
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (NotificationListener.class.getName().equals(service.service.getClassName())) {
                        serviceRunning = true;
                        break;
                    }
                }

                if (serviceRunning) {
                    // Broadcast request live tiles refresh
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.ellalia.launcher10.metroui.GET_NOTIFICATION");
                    sendBroadcast(sendIntent);
                } else {
                    // Load tiles to clear old data (notifications not running)
                    setLiveTiles(new ArrayList<LiveTile>(), new HashMap<String, Integer>(), true);
                }
            } else {
                // Load tiles to clear old data (notifications not enabled)
                setLiveTiles(new ArrayList<LiveTile>(), new HashMap<String, Integer>(), true);
            }
        } else {
            // Load tiles to clear old data (purchase not enabled)
            setLiveTiles(new ArrayList<LiveTile>(), new HashMap<String, Integer>(), true);
        }
    }

    /**
     * Each tile on every start screen checks the given lists in the background, with clearOld
     * passed through; the adapters are refreshed afterwards on the UI thread. Exceptions are
     * printed and the refresh still runs.
     */
    public void setLiveTiles(final List<LiveTile> liveTiles, final HashMap<String, Integer> badgeCounts, final boolean clearOld) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    if (mPagerAdapter != null) {
                        for (int p = 0; p < mPagerAdapter.getCount(); p++) {
                            Fragment fragment = mPagerAdapter.getItem(p);
                            if (fragment instanceof StartScreen) {
                                // Clear any previous notifications
                                TilesGridAdapter adapter = ((StartScreen) fragment).getAdapter();
                                if (adapter != null) {
                                    for (int i = 0; i < adapter.getCount(); i++) {
                                        Tile tile = adapter.getItem(i);
                                        tile.checkAddNotificationLiveTiles(Start.this, liveTiles, badgeCounts, clearOld);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(Void aVoid) {
                if (mPagerAdapter != null) {
                    for (int p = 0; p < mPagerAdapter.getCount(); p++) {
                        Fragment fragment = mPagerAdapter.getItem(p);
                        if (fragment instanceof StartScreen) {
                            // Refresh the tiles
                            TilesGridAdapter adapter = ((StartScreen) fragment).getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Pages are start screens first, highest screen number at index 0, then All Apps last outside
     * edit mode; a page's screen number is count - offset - position. Example: 2 screens outside
     * edit mode give 3 pages, index 0 is screen 1, index 1 screen 0 and index 2 All Apps; in edit
     * mode the 2 pages map to the same screens.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private int mNumStartScreens = 1;
        private AllApps mAllAppsFragment;
        /**
         * Start screen fragments by screen number, created once and reused; restoreFragment fills
         * it with restored instances.
         */
        private SparseArray<StartScreen> mStartScreens = new SparseArray<>();

        SectionsPagerAdapter(FragmentManager fm, int numStartScreens) {
            super(fm);
            mNumStartScreens = numStartScreens;
        }

        @Override
        public Fragment getItem(int position) {
            // Uses the raw edit flag, so locking never reshuffles the pages.
            if (!isEditMode(true) && position == (getCount() - 1)) {
                // All Apps
                if (mAllAppsFragment == null)
                    mAllAppsFragment = new AllApps();
                return mAllAppsFragment;
            } else {
                // Main
                int startScreenNum = getCount() - getStartScreenOffset() - position;
                // Created on first request and stored under its number, with screen_num in its
                // arguments.
                if (mStartScreens.get(startScreenNum) == null) {
                    StartScreen startScreen = new StartScreen();
                    mStartScreens.put(startScreenNum, startScreen);
                    Bundle args = new Bundle();
                    args.putInt("screen_num", startScreenNum);
                    startScreen.setArguments(args);
                }
                return mStartScreens.get(startScreenNum);
            }
        }

        public boolean canAddStartScreen() {
            return false;
        }

        /**
         * Changes the count only; notifyDataSetChanged makes the pager query every fragment's
         * position again.
         */
        public void addStartScreen() {
            mNumStartScreens++;
            notifyDataSetChanged();
        }

        public void removeStartScreen() {
            mNumStartScreens--;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // All Apps adds one page outside edit mode.
            return isEditMode(true) ? mNumStartScreens : (mNumStartScreens + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager where an existing fragment now sits: All Apps is removed in edit
            // mode and placed last otherwise; start screens are placed by count - offset minus
            // their index in the SparseArray.
            if (isEditMode(true) && ((object != null && object.equals(mAllAppsFragment)) || (mAllAppsFragment == null && object instanceof AllApps))) {
                return FragmentPagerAdapter.POSITION_NONE;
            } else if (object instanceof AllApps) {
                if (object.equals(mAllAppsFragment))
                    return getCount() - 1;
                else
                    return FragmentPagerAdapter.POSITION_NONE;
            } else if (object instanceof StartScreen) {
                if (mStartScreens.indexOfValue((StartScreen) object) < 0)
                    return FragmentPagerAdapter.POSITION_NONE;
                // Update start screen position
                int startScreenNum = mStartScreens.indexOfValue((StartScreen) object);
                return getCount() - getStartScreenOffset() - startScreenNum;
            }
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for the first two positions; later ones get null.
            String title = null;
            switch (position) {
                case 0:
                    title = "Start";
                    break;
                case 1:
                    title = "All Apps";
                    break;
            }
            return title;
        }

        private void restoreFragment(Fragment fragment) {
            if (fragment instanceof AllApps) {
                mAllAppsFragment = (AllApps) fragment;
            } else if (fragment instanceof StartScreen) {
                int startScreenNum = ((StartScreen) fragment).getScreenNum();
                mStartScreens.put(startScreenNum, (StartScreen) fragment);
            }
        }

        /**
         * count - offset is the index of the page for screen 0, the last start screen. Example:
         * outside edit mode with N screens, (N + 1) - 2 = N - 1.
         */
        private int getStartScreenOffset() {
            // Edit mode disables All Apps
            return isEditMode(true) ? 1 : 2;
        }
    }

    /**
     * Called for every page on each scroll step; only the All Apps wrapper reacts, passing its
     * position relative to the centre to updateAllAppsBackground.
     */
    public class FadeBackgroundTransformer implements ViewPager.PageTransformer {

        public void transformPage(View view, float positionOffset) {
            if (view.getId() == R.id.allAppsWrapper) {
                updateAllAppsBackground(positionOffset);
            }
        }
    }
}
