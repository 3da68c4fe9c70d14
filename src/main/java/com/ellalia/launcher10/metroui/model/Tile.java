/*
 * Base type for a start-screen tile: a grid rectangle with an optional color and a rotating set of
 * live tiles, which can be sent through a Parcel, stored in the pinned_tiles table and drawn into
 * a view. The static load method turns a database row into a FolderTile, WidgetTile or
 * ShortcutTile, and CREATOR does the same for a Parcel, keyed on the type string that
 * writeToParcel writes first. updateView draws the shared parts, loads details in the background
 * on first use, then calls displayLiveTiles. displayLiveTiles and changeLiveTile then call each
 * other through a Handler, stepping mCurrentLiveTile among the live tiles and the main face (index
 * -1).
 */
package com.ellalia.launcher10.metroui.model;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.helper.LiveTileAnimationInterpolator;
import com.ellalia.launcher10.metroui.view.TileView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class Tile implements Parcelable, Cloneable {

    /**
     * Tile type strings, written to the "type" column and as the first Parcel value; load and
     * CREATOR choose the subclass from them.
     */
    public static final String TILE_TYPE_SHORTCUT = "Shortcut";
    public static final String TILE_TYPE_FOLDER = "Folder";
    public static final String TILE_TYPE_WIDGET = "Widget";

    /**
     * Row id in pinned_tiles; null until the tile is first saved or loaded.
     */
    private Long mId = null;
    /**
     * Grid position in cells; getRect measures width in the same cells as numTileColumns.
     */
    private int mX = 0;
    private int mY = 0;
    /**
     * A width of 0 means auto width: getRect then spans every column.
     */
    private int mWidth = 2;
    private int mHeight = 2;
    /**
     * Null or 0 both mean "use the tile background color" in resolveColor.
     */
    private Integer mColor = null;

    /**
     * Set only by loadDetails; while false, updateView starts a background load.
     */
    protected boolean mLoadedDetails = false;

    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private float mAlpha = 1.0f;

    /**
     * When true, the rotation may stay on a live tile instead of going back to the main face at
     * -1.
     */
    protected boolean mHasPermanentLiveTile = false;
    private boolean mShowMainIconWithLiveTiles = true;
    private boolean mShowNotificationLiveTiles = true;
    private boolean mLiveTilesPaused = false;
    private String mLiveTileAnimType = null;
    private int mBadgeCount = 0;
    /**
     * Index shown at the last displayLiveTiles call; comparing it with mCurrentLiveTile decides
     * whether to animate and in which direction.
     */
    private int mLastLiveTile = -1;
    /**
     * Index of the live tile on show; -1 means the main face (tileInfo) is showing.
     */
    private int mCurrentLiveTile = -1;
    /**
     * Time in ms when the current live tile became visible; changeLiveTile adds the tile's gap to
     * it to decide whether to advance.
     */
    private long mCurrentLiveTileChange = 0;

    private int mLastX = 0;
    private int mLastY = 0;
    /**
     * -1 means no original position recorded; see setOriginalTilePosition and resetTilePosition.
     */
    private int mOriginalX = -1;
    private int mOriginalY = -1;
    private boolean mHasMovedForDragSpace = false;
    private boolean mHasMovedDownForDragSpace = false;
    private FolderTile mParentFolder = null;
    private boolean mFolderThumbnail = false;
    private Handler mLiveTileGapHandler;
    /**
     * Only one pending rotation step is kept: each new one removes the previous callback from
     * mLiveTileGapHandler first.
     */
    private Runnable mNextLiveTileRunnable = null;
    /**
     * Deadline in ms for the pending rotation step, kept so that redrawing before it does not push
     * the step further out.
     */
    private long mNextLiveTileRunnableTime = 0;

    public static final Parcelable.Creator<Tile> CREATOR = new Parcelable.Creator<Tile>() {
        @Override
        public Tile createFromParcel(Parcel in) {
            // Reads the type string that writeToParcel writes first, so the subclass constructor
            // finds the base fields next.
            switch(in.readString()) {
                case Tile.TILE_TYPE_FOLDER:
                    return new FolderTile(in);
                case Tile.TILE_TYPE_WIDGET:
                    return new WidgetTile(in);
                case Tile.TILE_TYPE_SHORTCUT:
                // An unknown type string is read as a shortcut.
                default:
                    return new ShortcutTile(in);
            }
        }

        @Override
        public Tile[] newArray(int size) {
            return new Tile[size];
        }
    };

    /**
     * Live tiles in rotation order; index i matches child i of the liveTiles layout in
     * displayLiveTiles.
     */
    private ArrayList<LiveTile> mLiveTiles;

    protected Tile(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        // The last position starts equal to the current one.
        mLastX = x;
        mLastY = y;
        mLiveTiles = new ArrayList<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after CREATOR has already taken
     * the type string. Original position, drag flags, parent folder, scale, alpha,
     * mHasPermanentLiveTile and mLoadedDetails are not in the Parcel and start at their defaults.
     */
    protected Tile(Parcel in) {
        mId = (Long) in.readValue(Long.class.getClassLoader());
        mX = in.readInt();
        mY = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mColor = (Integer) in.readValue(Integer.class.getClassLoader());
        mLastX = in.readInt();
        mLastY = in.readInt();
        mLiveTiles = new ArrayList<>();
        // Live tiles are read back with the LiveTile class loader.
        in.readList(mLiveTiles, LiveTile.class.getClassLoader());
        mShowMainIconWithLiveTiles = in.readInt() == 1;
        mShowNotificationLiveTiles = in.readInt() == 1;
        mLiveTilesPaused = in.readInt() == 1;
        mLiveTileAnimType = (String) in.readValue(String.class.getClassLoader());
        mBadgeCount = in.readInt();
        mLastLiveTile = in.readInt();
        mCurrentLiveTile = in.readInt();
        mCurrentLiveTileChange = in.readLong();
    }

    /**
     * Builds a tile from the current cursor row, or returns null when the row cannot become a
     * tile. Folders are built by loading every child row recursively; widgets by looking up the
     * widget id held in the "intent" column; shortcuts by parsing that column as an intent URI and
     * matching it to an installed App. Exceptions other than URISyntaxException are printed and
     * give null.
     */
    public static Tile load(Context context, SQLiteDatabase db, Cursor cursor, ArrayList<App> apps, AppWidgetManager appWidgetManager) {
        try {
            String type = cursor.getString(cursor.getColumnIndex("type"));
            long tileId = cursor.getLong(cursor.getColumnIndex("id"));
            String label = cursor.getString(cursor.getColumnIndex("label"));
            Integer color = cursor.getInt(cursor.getColumnIndex("color"));
            int tileX = cursor.getInt(cursor.getColumnIndex("pos_x"));
            int tileY = cursor.getInt(cursor.getColumnIndex("pos_y"));
            int tileWidth = cursor.getInt(cursor.getColumnIndex("width"));
            int tileHeight = cursor.getInt(cursor.getColumnIndex("height"));
            String intentUri = cursor.getString(cursor.getColumnIndex("intent"));
            // Rows without a type are read as shortcuts.
            if(type == null)
                type = TILE_TYPE_SHORTCUT;
            switch(type) {
                case TILE_TYPE_FOLDER: {
                    PackageManager pm = context.getPackageManager();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    ArrayList<Tile> children = new ArrayList<>();
                    // Children are rows whose folder_id is this row's id, ordered by row and then
                    // column, so a folder keeps its grid order.
                    Cursor childCursor = db.query("pinned_tiles", null, "folder_id = ?", new String[] {"" + tileId}, null, null, "pos_y ASC, pos_x ASC");
                    if(childCursor != null) {
                        if(childCursor.getCount() > 0 && childCursor.moveToFirst()) {
                            for(int t = 0; t < childCursor.getCount(); t++) {
                                Tile childTile = load(context, db, childCursor, apps, appWidgetManager);
                                if(childTile != null) {
                                    // Children get their details loaded here with the stored
                                    // preferences, using the defaults shown when a preference was
                                    // never set.
                                    childTile.loadDetails(context, pm,
                                            prefs.getBoolean("override_icons", true),
                                            prefs.getBoolean("colored_tiles", true),
                                            prefs.getBoolean("colored_tiles_system", false),
                                            prefs.getBoolean("override_tile_colors", true),
                                            prefs.getBoolean("colored_tiles_app_color", true),
                                            prefs.getBoolean("colored_tiles_icon_color", true));
                                    children.add(childTile);
                                }
                                // Advances even when a child failed to load, so one bad row does
                                // not stop the rest.
                                childCursor.moveToNext();
                            }
                        }
                        childCursor.close();
                    }
                    // A folder with no loadable children is dropped: null is returned.
                    if(children.size() > 0) {
                        FolderTile folderTile = new FolderTile(children, label, tileX, tileY, tileWidth, tileHeight);
                        folderTile.setId(tileId);
                        return folderTile;
                    }
                    return null;
                }
                case TILE_TYPE_WIDGET: {
                    // For widgets the "intent" column holds the decimal widget id; a value that
                    // does not parse throws and ends in the outer catch, which returns null.
                    int widgetId = Integer.parseInt(intentUri);
                    AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
                    WidgetTile widgetTile = new WidgetTile(widgetId, widgetInfo, color, tileX, tileY, tileWidth, tileHeight);
                    widgetTile.setId(tileId);
                    return widgetTile;
                }
                default:
                    try {
                        // Matching compares URI strings of both intents, so the two must encode to
                        // exactly the same text.
                        Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
                        App tileApp = null;
                        for(App app : apps) {
                            Intent appIntent = app.getLauncherIntent();
                            if(appIntent.toUri(Intent.URI_INTENT_SCHEME).equals(intent.toUri(Intent.URI_INTENT_SCHEME))) {
                                tileApp = app;
                                break;
                            }
                        }
                        if(tileApp == null) {
                            // Fall back to comparing against a launcher intent built from the app's activity
                            for(App app : apps) {
                                // Failures for a single app are skipped so the search goes on with
                                // the next app.
                                try {
                                    ActivityInfo activity = app.getAppInfo().activityInfo;
                                    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                                    Intent appIntent = new Intent(Intent.ACTION_MAIN);
                                    appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    appIntent.setPackage(activity.applicationInfo.packageName);
                                    appIntent.setComponent(name);
                                    if(appIntent.toUri(Intent.URI_INTENT_SCHEME).equals(intent.toUri(Intent.URI_INTENT_SCHEME))) {
                                        tileApp = app;
                                        break;
                                    }
                                } catch(Exception e) {}
                            }
                        }
                        ShortcutTile shortcutTile;
                        // A matched app gives an app-backed shortcut; otherwise the tile keeps the
                        // parsed intent itself.
                        if(tileApp != null)
                            shortcutTile = new ShortcutTile(tileApp, label, color, tileX, tileY, tileWidth, tileHeight);
                        else
                            shortcutTile = new ShortcutTile(intent, label, color, tileX, tileY, tileWidth, tileHeight);
                        shortcutTile.setId(tileId);
                        return shortcutTile;
                    } catch(URISyntaxException e) {
                        return null;
                    }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same as the grid constructor, plus a stored color.
     */
    protected Tile(Integer color, int x, int y, int width, int height) {
        this(x, y, width, height);
        mColor = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type string goes first so CREATOR can pick the subclass; every later write must stay
        // in step with Tile(Parcel).
        dest.writeString(this.getTileType());
        dest.writeValue(mId);
        dest.writeInt(mX);
        dest.writeInt(mY);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeValue(mColor);
        dest.writeInt(mLastX);
        dest.writeInt(mLastY);
        // Remembered so the catch below can rewind over a partly written list.
        int listPosition = dest.dataPosition();
        try {
            dest.writeList(mLiveTiles);
        } catch (Exception e) {
            e.printStackTrace();
            // Another try fails the same way: drop what this one wrote and write no live tiles
            dest.setDataPosition(listPosition);
            dest.writeList(null);
        }
        dest.writeInt((mShowMainIconWithLiveTiles ? 1 : 0));
        dest.writeInt((mShowNotificationLiveTiles ? 1 : 0));
        dest.writeInt((mLiveTilesPaused ? 1 : 0));
        dest.writeValue(mLiveTileAnimType);
        dest.writeInt(mBadgeCount);
        dest.writeInt(mLastLiveTile);
        dest.writeInt(mCurrentLiveTile);
        dest.writeLong(mCurrentLiveTileChange);


    }

    public abstract @NonNull String getTileType();

    /**
     * Shallow copy through Object.clone: the clone shares the same mLiveTiles list, parent folder
     * and handler objects with this tile. Returns null if cloning is refused.
     */
    @Override
    public Tile clone() {
        Tile out = null;
        try {
            out = (Tile) super.clone();
        } catch (CloneNotSupportedException e) {
            out = null;
        }
        return out;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        mY = y;
    }

    /**
     * Auto width is stored as width 0.
     */
    public boolean isAutoWidth() {
        return mWidth == 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Returns the tile's cell rectangle with right and bottom exclusive. Example: x 1, y 2, width
     * 0, height 2 and 4 columns give Rect(1, 2, 5, 4).
     */
    public Rect getRect(int numTileColumns) {
        int tileWidth = getWidth();
        if(tileWidth == 0)
            tileWidth  = numTileColumns;
        return new Rect(getX(), getY(), getX() + tileWidth, getY() + getHeight());
    }

    public int getLastX() {
        return mLastX;
    }

    public void setLastX(int x) {
        mLastX = x;
    }

    public int getLastY() {
        return mLastY;
    }

    public void setLastY(int y) {
        mLastY = y;
    }

    /**
     * Records the position to come back to; pairs with resetTilePosition and
     * getOriginalTilePosition.
     */
    public void setOriginalTilePosition() {
        mOriginalX = getX();
        mOriginalY = getY();
    }

    /**
     * Moves the tile back to the recorded position and reports whether that changed anything. Does
     * nothing and returns false while no original is recorded (-1). The recorded values are kept,
     * so later calls restore the same place again.
     */
    public boolean resetTilePosition() {
        boolean changed = false;
        if(mOriginalX >= 0 && mOriginalY >= 0) {
            if(getX() != mOriginalX || getY() != mOriginalY) {
                changed = true;
            }
            setX(mOriginalX);
            setY(mOriginalY);
        }
        return changed;
    }

    public Point getOriginalTilePosition() {
        // Falls back to the current position when no original is recorded.
        return (mOriginalX >= 0 && mOriginalY >= 0) ? new Point(mOriginalX, mOriginalY) : new Point(getX(), getY());
    }

    public void setFolderThumbnail(boolean folderThumbnail) {
        mFolderThumbnail = folderThumbnail;
    }

    public boolean isFolderThumbnail() {
        return mFolderThumbnail;
    }

    public void setHasMovedForDragSpace(boolean hasMovedForDragSpace) {
        mHasMovedForDragSpace = hasMovedForDragSpace;
    }

    public boolean hasMovedForDragSpace() {
        return mHasMovedForDragSpace;
    }

    public void setHasMovedDownForDragSpace(boolean hasMovedDownForDragSpace) {
        mHasMovedDownForDragSpace = hasMovedDownForDragSpace;
    }

    public boolean hasMovedDownForDragSpace() {
        return mHasMovedDownForDragSpace;
    }

    public Integer getColor() {
        return mColor;
    }

    /**
     * Returns the stored color unchanged when it is set and colorTransparent is false. Otherwise
     * the RGB comes from the stored color, or from the background color when none is stored, and
     * the alpha from the transparency percentage. Example: no color, transparency 20 gives alpha
     * round(0.8 * 255) = 204. With style "tile_wallpaper" and the background color in use,
     * transparency becomes 100, so alpha is 0.
     */
    public int resolveColor(int tileBackgroundColor, boolean colorTransparent, int tileBackgroundTransparency, boolean widgetsBackground, String backgroundStyle) {
        Integer tileColor = getColor();
        if(tileColor == null || tileColor == 0 || colorTransparent) {
            if(tileColor == null || tileColor == 0 || tileColor == tileBackgroundColor) {
                tileColor = tileBackgroundColor;
                if(backgroundStyle.equals("tile_wallpaper"))
                    tileBackgroundTransparency = 100;
            }
            tileColor = Color.argb(Math.round((100.0f - tileBackgroundTransparency) / 100.0f * 255), Color.red(tileColor), Color.green(tileColor), Color.blue(tileColor));
        }
        return tileColor;
    }

    public void setColor(Integer color) {
        mColor = color;
    }

    /**
     * Picks text color from the resolved tile color. Up to 80% transparency it uses perceived
     * darkness from weighted RGB, ignoring alpha: white gives darkness 0, so black text; any color
     * with darkness of 0.2 or more gets white. Above 80% the tile is mostly see-through, so the
     * theme's colorForeground is used.
     */
    public int getForegroundColor(Context context, int tileBackgroundColor, boolean colorTransparent, int tileBackgroundTransparency, boolean widgetsBackground, String backgroundStyle) {
        int outColor;
        if(tileBackgroundTransparency <= 80) {
            int tileColor = resolveColor(tileBackgroundColor, colorTransparent, tileBackgroundTransparency, widgetsBackground, backgroundStyle);
            double darkness = 1 - (0.299 * Color.red(tileColor) + 0.587 * Color.green(tileColor) + 0.114 * Color.blue(tileColor)) / 255;
            outColor = (darkness < 0.2) ? Color.BLACK : Color.WHITE;
        } else {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.colorForeground, typedValue, true);
            outColor = typedValue.data;
        }
        return outColor;
    }

    public boolean hasLoadedDetails() {
        return mLoadedDetails;
    }

    /**
     * Convenience form that takes the PackageManager from the context.
     */
    public void loadDetails(Context context, boolean overrideIcons, boolean colorTiles, boolean colorSystemTiles, boolean overrideTileColor, boolean useAppColor, boolean useIconColor) {
        loadDetails(context, context.getPackageManager(), overrideIcons, colorTiles, colorSystemTiles, overrideTileColor, useAppColor, useIconColor);
    }
    /**
     * Marks details loaded after loadColor returns; if loadColor throws, the flag stays false.
     */
    public void loadDetails(Context context, PackageManager pm, boolean overrideIcons, boolean colorTiles, boolean colorSystemTiles, boolean overrideTileColor, boolean useAppColor, boolean useIconColor) {
        loadColor(context, pm, colorTiles, colorSystemTiles, overrideTileColor, useAppColor, useIconColor);
        mLoadedDetails = true;
    }
    /**
     * Base version loads nothing; subclasses supply their own color loading.
     */
    public void loadColor(Context context, PackageManager pm, boolean colorTiles, boolean colorSystemTiles, boolean overrideTileColor, boolean useAppColor, boolean useIconColor) {

    }

    public int getLayoutRes() {
        return R.layout.tile;
    }
    public int getViewId() {
        return R.id.tileLayout;
    }

    /**
     * Draws the shared parts of a tile into view: background, wallpaper mode, badge and live
     * tiles, or a plain icon for folder thumbnails. Overrides must call it. On the first call
     * before details are loaded it starts a background load and redraws with the same arguments
     * when that succeeds.
     */
    @CallSuper
    public void updateView(final StartScreen startScreen, final int singleTileSize, final View view, final String backgroundStyle, final boolean colorTransparent, final int tileBackgroundColor, int tileBackgroundTransparency, final boolean overrideIcons, final boolean colorTiles, final boolean colorSystemTiles, final boolean overrideTileColor, final boolean useAppColor, final boolean useIconColor, final boolean widgetsBackground) {
        TileView tileView = (TileView) view.findViewById(R.id.tile);
        View tileViewInner = view.findViewById(R.id.tileInner);
        RelativeLayout folderTiles = (RelativeLayout)  view.findViewById(R.id.folderTiles);
        RelativeLayout widgetWrapper = (RelativeLayout)  view.findViewById(R.id.widgetWrapper);
        TextView badgeCount = (TextView) view.findViewById(R.id.badgeCount);
        // Clears child views of containers that belong to other tile kinds, so a folder's or
        // widget's children are not left in a view that now shows another kind of tile.
        if(folderTiles != null && !(this instanceof FolderTile))
            folderTiles.removeAllViews();
        if(widgetWrapper != null && !(this instanceof WidgetTile))
            widgetWrapper.removeAllViews();

        // Style "none" forces 0% transparency, so resolveColor gives full alpha (255) wherever it
        // applies the percentage.
        if(backgroundStyle.equals("none")) {
            tileBackgroundTransparency = 0;
        }

        if(tileView != null) {
            if(backgroundStyle.equals("tile_wallpaper") && !isFolderThumbnail())
                tileView.setShowWallpaper(true);
            else
                tileView.setShowWallpaper(false);
        }
        if(tileViewInner != null) {
            tileViewInner.setBackgroundColor(resolveColor(tileBackgroundColor, colorTransparent, tileBackgroundTransparency, widgetsBackground, backgroundStyle));
        }
        // Badge changes fade only when visibility actually flips; a changed count on a visible
        // badge just updates the text.
        if(!isFolderThumbnail()) {
            if(badgeCount != null) {
                if(getBadgeCount() > 0) {
                    badgeCount.setText("" + getBadgeCount());
                    if(badgeCount.getVisibility() != View.VISIBLE) {
                        Animation in = AnimationUtils.loadAnimation(startScreen.getActivity(), R.anim.fade_in);
                        badgeCount.startAnimation(in);
                        badgeCount.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(badgeCount.getVisibility() == View.VISIBLE) {
                        Animation out = AnimationUtils.loadAnimation(startScreen.getActivity(), R.anim.fade_out);
                        badgeCount.startAnimation(out);
                        badgeCount.setVisibility(View.INVISIBLE);
                    }
                }
            }
            displayLiveTiles(startScreen, view, colorTransparent, tileBackgroundColor, tileBackgroundTransparency, widgetsBackground, backgroundStyle);
        } else {
            RelativeLayout liveTiles = (RelativeLayout) view.findViewById(R.id.liveTiles);
            ImageView iconView = (ImageView) view.findViewById(R.id.icon);
            ImageView iconSmallView = (ImageView) view.findViewById(R.id.iconSmall);
            if(liveTiles != null) {
                liveTiles.setVisibility(View.INVISIBLE);
            }
            if(iconView != null) {
                iconView.setVisibility(View.VISIBLE);
            }
            if(iconSmallView != null) {
                iconSmallView.setVisibility(View.INVISIBLE);
                iconSmallView.getLayoutParams().width = 0;
            }
        }
        if(!hasLoadedDetails()) {
            // Captures the value after the "none" adjustment, since the anonymous class needs a
            // final copy.
            final int finalTileBackgroundTransparency = tileBackgroundTransparency;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Runs off the main thread; errors are swallowed, which leaves
                        // mLoadedDetails false.
                        loadDetails(startScreen.getActivity(), overrideIcons, colorTiles, colorSystemTiles, overrideTileColor, useAppColor, useIconColor);
                    } catch (Exception e) {}
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    try {
                        // A failed load stays failed: updating again would only start another load
                        if(hasLoadedDetails())
                            updateView(startScreen, singleTileSize, view, backgroundStyle, colorTransparent, tileBackgroundColor, finalTileBackgroundTransparency, overrideIcons, colorTiles, colorSystemTiles, overrideTileColor, useAppColor, useIconColor, widgetsBackground);
                    } catch (Exception e) {}
                }
            };
            task.execute();
        }
    }

    /**
     * Shows the live tile at mCurrentLiveTile, or the main face at -1, and schedules the next step
     * through mLiveTileGapHandler. Child views of liveTiles are built on demand, one per live
     * tile, and a view's tag marks whether it is currently shown (true) or hidden (null).
     * Animation runs only when the index changed since the last call.
     */
    protected void displayLiveTiles(final StartScreen startScreen, final View view, final boolean colorTransparent, final int tileBackgroundColor, final int tileBackgroundTransparency, final boolean widgetsBackground, final String backgroundStyle) {
        if(view != null) {
            final Activity activity = startScreen.getActivity();
            final boolean animate;
            // Clamps the index first: an empty list without a permanent live tile means the main
            // face; an index past the end goes to the last tile.
            if(getLiveTiles().size() <= 0 && !mHasPermanentLiveTile)
                mCurrentLiveTile = -1;
            if(mCurrentLiveTile >= getLiveTiles().size())
                mCurrentLiveTile = getLiveTiles().size() - 1;
            if(mLastLiveTile != mCurrentLiveTile) {
                animate = true;
            } else {
                animate = false;
            }
            final RelativeLayout tileInfo = (RelativeLayout) view.findViewById(R.id.tileInfo);
            RelativeLayout liveTiles = (RelativeLayout) view.findViewById(R.id.liveTiles);
            ImageView iconSmallView = (ImageView) view.findViewById(R.id.iconSmall);

            // Thumbnails inside a folder never rotate: only tileInfo is shown and no step is
            // scheduled.
            if(isFolderThumbnail()) {
                if(iconSmallView.getVisibility() == View.VISIBLE) {
                    iconSmallView.setVisibility(View.INVISIBLE);
                    iconSmallView.getLayoutParams().width = 0;
                }
                if(tileInfo != null) {
                    if(tileInfo.getVisibility() != View.VISIBLE)
                        tileInfo.setVisibility(View.VISIBLE);
                }
            } else {
                if(liveTiles != null) {
                    int i;
                    for(i = 0; i  < getLiveTiles().size(); i++) {
                        try {
                            View v = liveTiles.getChildAt(i);
                            if(v == null) {
                                // New views start invisible with a null tag, so the loop further
                                // down animates them in only when their index becomes current.
                                v = mLiveTiles.get(i).createView(activity, activity.getLayoutInflater(), liveTiles);
                                v.setVisibility(View.INVISIBLE);
                            }
                            mLiveTiles.get(i).updateView(startScreen, v, this, tileBackgroundColor, colorTransparent, tileBackgroundTransparency, widgetsBackground, backgroundStyle);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Remove leftover views beyond the current live tile count
                    while(i < liveTiles.getChildCount()) {
                        liveTiles.removeView(liveTiles.getChildAt(i));
                    }


                    // The small icon is collapsed when it has no image, when the main face is
                    // showing, when the tile is one cell high or when a badge is showing;
                    // otherwise it follows the current live tile's smallIconVisible.
                    if(iconSmallView.getDrawable() == null) {
                        if(iconSmallView.getVisibility() == View.VISIBLE) {
                            iconSmallView.setVisibility(View.INVISIBLE);
                            iconSmallView.getLayoutParams().width = 0;
                        }
                    } else if(mCurrentLiveTile < 0 || getHeight() <= 1 || getBadgeCount() > 0) {
                        if(iconSmallView.getVisibility() == View.VISIBLE) {
                            iconSmallView.setVisibility(View.INVISIBLE);
                            iconSmallView.getLayoutParams().width = 0;
                        }
                    } else {
                        LiveTile currentLiveTile = getCurrentLiveTile();
                        if(currentLiveTile != null && !currentLiveTile.smallIconVisible()) {
                            if(iconSmallView.getVisibility() == View.VISIBLE) {
                                iconSmallView.setVisibility(View.INVISIBLE);
                                iconSmallView.getLayoutParams().width = 0;
                            }
                        } else if(iconSmallView.getVisibility() != View.VISIBLE) {
                            iconSmallView.setVisibility(View.VISIBLE);
                            try  {
                                // Width is restored from the dimension resource because hiding it
                                // set the width to 0.
                                iconSmallView.getLayoutParams().width = activity.getResources().getDimensionPixelSize(R.dimen.tile_small_icon_size);
                            } catch(Exception e) {}
                        }
                    }

                    // Going to a lower index, including wrapping back to -1, plays the slide in
                    // the opposite direction.
                    boolean reverseAnim = false;
                    if(mCurrentLiveTile < mLastLiveTile)
                        reverseAnim = true;

                    long currentTime = System.currentTimeMillis();
                    // Main face: show tileInfo, then schedule the first live tile 2000 ms later
                    // unless rotation is paused or there are no live tiles.
                    if(mCurrentLiveTile < 0) {
                        if(tileInfo.getVisibility() != View.VISIBLE) {
                            if(animate) {
                                Animation anim = getLiveTileAnimationIn(startScreen.getSingleTileSize(), reverseAnim);
                                tileInfo.setAnimation(anim);
                                anim.start();
                            }
                            tileInfo.setVisibility(View.VISIBLE);
                        }

                        if(getLiveTiles().size() > 0 && !isLiveTilesPaused()) {
                            if(mLiveTileGapHandler == null)
                                mLiveTileGapHandler = new Handler();
                            if(mNextLiveTileRunnable != null)
                                mLiveTileGapHandler.removeCallbacks(mNextLiveTileRunnable);
                            mNextLiveTileRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    changeLiveTile(startScreen, view, colorTransparent, tileBackgroundColor, tileBackgroundTransparency, widgetsBackground, backgroundStyle);
                                }
                            };
                            // Keeps a still-pending deadline. Example: a deadline at 10000 and a
                            // redraw at 9000 post with 1000 ms left rather than 2000.
                            if(mNextLiveTileRunnableTime <= currentTime)
                                mNextLiveTileRunnableTime = currentTime + 2000;
                            mLiveTileGapHandler.postDelayed(mNextLiveTileRunnable, mNextLiveTileRunnableTime - currentTime);
                        }
                    } else {
                        // A live tile is showing, so tileInfo is hidden, sliding or fading out
                        // first when animating.
                        if(tileInfo.getVisibility() == View.VISIBLE) {
                            if(animate) {
                                Animation anim = getLiveTileAnimationOut(startScreen.getSingleTileSize(), reverseAnim);
                                tileInfo.setAnimation(anim);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        tileInfo.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                anim.start();
                            }
                            tileInfo.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Walks every child: the current one is shown and gets the next step
                    // scheduled; any other that was shown is hidden.
                    for(i = 0; i < liveTiles.getChildCount(); i++) {
                        final View v = liveTiles.getChildAt(i);
                        if(mCurrentLiveTile == i) {
                            // Only a view that was hidden gets the in-animation and a new change
                            // time, so redraws of an already shown live tile do not restart its
                            // timer.
                            if(v.getTag() == null) {
                                v.setTag(true);
                                if(animate) {
                                    Animation anim = getLiveTileAnimationIn(startScreen.getSingleTileSize(), reverseAnim);
                                    v.setAnimation(anim);
                                    anim.start();
                                }
                                v.setVisibility(View.VISIBLE);
                                mCurrentLiveTileChange = System.currentTimeMillis();
                            }
                            // 5000 ms is used when the child index has no matching live tile; a
                            // lone live tile uses its own single-tile gap.
                            int gap = 5000;
                            if(i < getLiveTiles().size()) {
                                if(getLiveTiles().size() == 1)
                                    gap = mLiveTiles.get(i).getSingleLiveTileGap();
                                else
                                    gap = mLiveTiles.get(i).getGap();
                            }
                            if(mLiveTileGapHandler == null)
                                mLiveTileGapHandler = new Handler();
                            if(mNextLiveTileRunnable != null)
                                mLiveTileGapHandler.removeCallbacks(mNextLiveTileRunnable);
                            mNextLiveTileRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    changeLiveTile(startScreen, view, colorTransparent, tileBackgroundColor, tileBackgroundTransparency, widgetsBackground, backgroundStyle);
                                }
                            };
                            // A gap of 0 or less schedules nothing, so the tile stays on this live
                            // tile until something else calls changeLiveTile.
                            if(gap > 0) {
                                if(mNextLiveTileRunnableTime <= currentTime)
                                    mNextLiveTileRunnableTime = currentTime + gap;
                                mLiveTileGapHandler.postDelayed(mNextLiveTileRunnable, mNextLiveTileRunnableTime - currentTime);
                            }
                        } else if(v.getTag() != null) {
                            v.setTag(null);
                            if(animate) {
                                Animation anim = getLiveTileAnimationOut(startScreen.getSingleTileSize(), reverseAnim);
                                v.setAnimation(anim);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        v.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                anim.start();
                            }
                            v.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Records what is now shown, so the next call can tell whether the index
                    // moved.
                    mLastLiveTile = mCurrentLiveTile;
                }
            }
        }
    }

    /**
     * Builds the in-animation for the live tile anim type. "fade" goes from alpha 0 to 1 over 1000
     * ms; "fade_zoom" fades in while scaling from 1 to 1.05 about the center over 2000 ms. Any
     * other value, null included, slides in over one tile height: height 2 with 100 px cells
     * starts 200 px below, or above when reversed.
     */
    protected Animation getLiveTileAnimationIn(int singleTileSize, boolean reverseAnim) {
        String animType = getLiveTileAnimType();
        if(animType == null)
            animType = "";
        Animation anim;
        if(animType.equals("fade")) {
            // Fill-after keeps the final alpha once the animation ends.
            AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
            fadeAnim.setInterpolator(new LiveTileAnimationInterpolator());
            fadeAnim.setDuration(1000);
            fadeAnim.setFillAfter(true);
            anim = fadeAnim;
        } else if(animType.equals("fade_zoom")) {
            AnimationSet zoomAnim = new AnimationSet(true);
            AlphaAnimation fadeAnim = new AlphaAnimation(0f, 1f);
            zoomAnim.addAnimation(fadeAnim);
            ScaleAnimation scaleAnim = new ScaleAnimation(1f, 1.05f, 1f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomAnim.addAnimation(scaleAnim);
            zoomAnim.setInterpolator(new LiveTileAnimationInterpolator());
            zoomAnim.setDuration(2000);
            zoomAnim.setFillAfter(true);
            anim = zoomAnim;
        } else {
            if(reverseAnim) {
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, -(getHeight() * singleTileSize), 0);
                slideAnim.setInterpolator(new LiveTileAnimationInterpolator());
                slideAnim.setDuration(1000);
                anim = slideAnim;
            } else {
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, (getHeight() * singleTileSize), 0);
                slideAnim.setInterpolator(new LiveTileAnimationInterpolator());
                slideAnim.setDuration(1000);
                anim = slideAnim;
            }
        }
        return anim;
    }

    /**
     * Out-animation matching getLiveTileAnimationIn: "fade" goes from 1 to 0, "fade_zoom" fades
     * while scaling from 1.05 to 1.4. The default slides up by one tile height, or down when
     * reversed, so the in and out views move the same way.
     */
    protected Animation getLiveTileAnimationOut(int singleTileSize, boolean reverseAnim) {
        String animType = getLiveTileAnimType();
        if(animType == null)
            animType = "";
        Animation anim;
        if(animType.equals("fade")) {
            AlphaAnimation fadeAnim = new AlphaAnimation(1f, 0f);
            fadeAnim.setInterpolator(new LiveTileAnimationInterpolator());
            fadeAnim.setDuration(1000);
            fadeAnim.setFillAfter(true);
            anim = fadeAnim;
        } else if(animType.equals("fade_zoom")) {
            AnimationSet zoomAnim = new AnimationSet(true);
            AlphaAnimation fadeAnim = new AlphaAnimation(1f, 0f);
            zoomAnim.addAnimation(fadeAnim);
            ScaleAnimation scaleAnim = new ScaleAnimation(1.05f, 1.4f, 1.05f, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomAnim.addAnimation(scaleAnim);
            zoomAnim.setInterpolator(new LiveTileAnimationInterpolator());
            zoomAnim.setDuration(2000);
            anim = zoomAnim;
        } else {
            if(reverseAnim) {
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, 0, (getHeight() * singleTileSize));
                slideAnim.setInterpolator(new LiveTileAnimationInterpolator());
                slideAnim.setDuration(1000);
                anim = slideAnim;
            } else {
                TranslateAnimation slideAnim = new TranslateAnimation(0, 0, 0, -(getHeight() * singleTileSize));
                slideAnim.setInterpolator(new LiveTileAnimationInterpolator());
                slideAnim.setDuration(1000);
                anim = slideAnim;
            }
        }
        return anim;
    }

    public abstract boolean isAppInstalled(Context context);

    public void restore(StartScreen startScreen) {

    }

    public void onClick(StartScreen startScreen, View view) {

    }

    public boolean canUnpin() {
        return true;
    }

    public boolean canResize() {
        return true;
    }

    /**
     * Sets the icon for the next step of resize: width 2 shows "smaller", wider shows "narrower"
     * with smaller padding, and anything else shows "larger". The branches must match those in
     * resize. Errors leave the button as it was.
     */
    public void setupResizeButton(Context context, ImageButton button, int numTileColumns, int singleTileSize) {
        try {
            int padding = Math.round(context.getResources().getDimension(R.dimen.tile_button_padding));
            TypedArray styledAttrs;
            if(getWidth() == 2) {
                styledAttrs = context.getTheme().obtainStyledAttributes(new int[] {R.attr.drawableIconResizeSmaller});
            } else if(getWidth() > 2) {
                styledAttrs = context.getTheme().obtainStyledAttributes(new int[] {R.attr.drawableIconResizeNarrower});
                padding = Math.round(context.getResources().getDimension(R.dimen.tile_button_padding_small));
            } else {
                styledAttrs = context.getTheme().obtainStyledAttributes(new int[] {R.attr.drawableIconResizeLarger});
            }
            // Falls back to the "smaller" drawable if the theme does not resolve the attribute.
            int resourceId = styledAttrs.getResourceId(0, R.drawable.ic_resize_smaller_24dp);
            styledAttrs.recycle();
            button.setImageResource(resourceId);
            button.setPadding(padding, padding, padding, padding);
        } catch(Exception e) {}
    }

    /**
     * Steps through sizes: 2 wide becomes 1x1, wider becomes 2x2, anything else becomes 4x2.
     * Auto-width tiles (width 0) land in the last branch, keep width 0 and only get height 2.
     */
    public void resize(StartScreen startScreen) {
        if(getWidth() == 2) {
            if(!isAutoWidth())
                setWidth(1);
            setHeight(1);
        } else if(getWidth() > 2) {
            if(!isAutoWidth())
                setWidth(2);
            setHeight(2);
        } else {
            if(!isAutoWidth())
                setWidth(4);
            setHeight(2);
        }
    }

    public boolean allowedInFolder() {
        return true;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public void setScaleX(float scaleX) {
        mScaleX = scaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public void setScaleY(float scaleY) {
        mScaleY = scaleY;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    /**
     * Column values for pinned_tiles. folder_id 0 means top level; save overwrites it with the
     * real folder id. Overrides must call it.
     */
    @CallSuper
    public ContentValues getContentValues(boolean includeId) {
        ContentValues values = new ContentValues();
        if(includeId)
            values.put("id", getId());
        values.put("folder_id", 0);
        values.put("color", getColor());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("pos_x", getX());
        values.put("pos_y", getY());
        values.put("type", getTileType());
        return values;
    }

    @CallSuper
    public void save(Context context, int screenNum) {
        save(context, 0, screenNum);
    }
    @CallSuper
    protected void save(Context context, long folderId, int screenNum) {
        DbHelper dbHelper = new DbHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Long id = getId();
        ContentValues values = getContentValues(false);
        values.put("folder_id", folderId);
        values.put("screen_num", screenNum);
        int recordsUpdated = 0;
        if(id != null) {
            recordsUpdated = db.update("pinned_tiles", values, "id = " + id, null);
        }
        if(recordsUpdated < 1) {
            id = db.insert("pinned_tiles", null, values);
        }
        if(id > 0)
            setId(id);
        db.close();
        dbHelper.close();
    }

    public void onDeleted(StartScreen startScreen) {
        
    }

    public boolean isInFolder() {
        return getParentFolder() != null;
    }
    public FolderTile getParentFolder() {
        return mParentFolder;
    }
    public void setParentFolder(FolderTile folder) {
        mParentFolder = folder;
    }

    public void onAppsUpdated(ArrayList<App> apps) {

    }

    public ArrayList<LiveTile> getLiveTiles() {
        return mLiveTiles;
    }

    /**
     * Ignores null live tiles and those whose isIncluded rejects this tile.
     */
    public void addLiveTile(LiveTile liveTile) {
        if(liveTile != null && liveTile.isIncluded(this))
            mLiveTiles.add(liveTile);
    }

    /**
     * Overrides must call it so the list is emptied.
     */
    @CallSuper
    public void resetLiveTiles(Context context) {
        mLiveTiles.clear();
    }

    public int getCurrentLiveTilePosition() {
        return mCurrentLiveTile;
    }

    public LiveTile getCurrentLiveTile() {
        // Null on the main face (-1) or when the index is beyond the list.
        return (getLiveTiles().size() > mCurrentLiveTile && mCurrentLiveTile >= 0 ? mLiveTiles.get(mCurrentLiveTile) : null);
    }

    /**
     * Stores the index clamped to the list: too large goes to the last index, and an empty list
     * without a permanent live tile gives -1.
     */
    public void setCurrentLiveTile(int currentLiveTile) {
        mCurrentLiveTile = currentLiveTile;
        if(mCurrentLiveTile >= getLiveTiles().size())
            mCurrentLiveTile = getLiveTiles().size() - 1;
        if(getLiveTiles().size() <= 0 && !mHasPermanentLiveTile)
            mCurrentLiveTile = -1;
    }

    /**
     * One rotation step, run from the Handler. It advances when the current live tile's gap has
     * passed since mCurrentLiveTileChange, or when on the main face with live tiles present.
     * Otherwise, on a live tile, it goes back to the main face unless the tile is permanent. Does
     * nothing while paused or when the screen has no activity.
     */
    public void changeLiveTile(StartScreen startScreen, View view, boolean bgTransparent, int tileBgColor, int tileBgTransparency, boolean widgetsBackground, String tileBgStyle) {
        if(startScreen == null || startScreen.getActivity() == null || mLiveTilesPaused)
            return;
        LiveTile liveTile = getCurrentLiveTile();
        if((liveTile != null && liveTile.getGap() > 0 && System.currentTimeMillis() >= mCurrentLiveTileChange + liveTile.getGap()) || getLiveTiles().size() > 0 && mCurrentLiveTile < 0) {
            mCurrentLiveTile++;
            // Wraps past the end. Example: 3 live tiles at index 2 go to 3, then to -1 when the
            // main face is part of the rotation, or to 0 when it is not.
            if(mCurrentLiveTile >= getLiveTiles().size())
                mCurrentLiveTile = (shouldShowMainIconWithLiveTiles() ? -1 : 0);
            if(getLiveTiles().size() <= 0 && !mHasPermanentLiveTile)
                mCurrentLiveTile = -1;
            displayLiveTiles(startScreen, view, bgTransparent, tileBgColor, tileBgTransparency, widgetsBackground, tileBgStyle);
        } else if(mCurrentLiveTile >= 0) {
            if(!mHasPermanentLiveTile)
                mCurrentLiveTile = -1;
            displayLiveTiles(startScreen, view, bgTransparent, tileBgColor, tileBgTransparency, widgetsBackground, tileBgStyle);
        }
    }

    public boolean shouldShowMainIconWithLiveTiles() {
        return mShowMainIconWithLiveTiles;
    }

    public void setShowMainIconWithLiveTiles(boolean showMainIconWithLiveTiles) {
        mShowMainIconWithLiveTiles = showMainIconWithLiveTiles;
    }

    public boolean showNotificationLiveTiles() {
        return mShowNotificationLiveTiles;
    }

    public void setShowNotificationLiveTiles(boolean showNotificationLiveTiles) {
        mShowNotificationLiveTiles = showNotificationLiveTiles;
    }

    public boolean isLiveTilesPaused() {
        return mLiveTilesPaused;
    }

    public void setLiveTilesPaused(boolean liveTilesPaused) {
        mLiveTilesPaused = liveTilesPaused;
    }

    public String getLiveTileAnimType() {
        return mLiveTileAnimType;
    }

    public void setLiveTileAnimType(String liveTileAnimType) {
        mLiveTileAnimType = liveTileAnimType;
    }

    public int getBadgeCount() {
        return mBadgeCount;
    }

    /**
     * Base version only stores the count; the context parameter is there for overrides.
     */
    public void setBadgeCount(Context context, int badgeCount) {
        mBadgeCount = badgeCount;
    }

    /**
     * Overrides must call it. On a fresh pass it empties the live tiles and zeros the badge.
     */
    @CallSuper
    public void checkAddNotificationLiveTiles(final Context context, @Nullable final List<LiveTile> lts, @Nullable final HashMap<String, Integer> counts, boolean isFresh) {
        if(isFresh) {
            resetLiveTiles(context);
            setBadgeCount(context, 0);
        }
    }
}
