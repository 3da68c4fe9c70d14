/*
 * Shows one screen of pinned tiles as a grid inside a scroll view and keeps that grid in step with
 * the "pinned_tiles" SQLite table. Tiles come from the saved instance state, from the adapter kept
 * on this fragment, or from the database on a background task. When screen 0 has no stored tiles,
 * a default layout is built from the installed apps. After loading, on resize and on app updates,
 * the layout is normalised by removing empty rows and pulling tiles back inside the right edge,
 * and the result is saved in a background task. Edit mode, dragging and live tiles belong to the
 * host activity through StartScreenListener; the host calls back into startedEditMode,
 * selectedEditModeTile and endedEditMode so the grid view can follow. Cell size and column count
 * come from initSizes, and the adapter must receive them before the grid can lay tiles out.
 */
package com.ellalia.launcher10.metroui.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.ellalia.launcher10.metroui.Preferences;
import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.Start;
import com.ellalia.launcher10.metroui.adapter.TilesGridAdapter;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.helper.LauncherAppWidgetHost;
import com.ellalia.launcher10.metroui.listener.StartListener;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.model.WidgetTile;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment instance, and with it mAdapter, outlives its view: onCreateView reuses an existing
 * adapter, so tiles are only reloaded from the database when that adapter is empty.
 */
public class StartScreen extends Fragment {

    /**
     * Argument key read by getScreenNum. Without arguments the screen counts as screen 0, which
     * gets the default tiles and also loads rows whose screen_num is NULL.
     */
    public static final String ARG_SCREEN_NUM = "screen_num";

    /**
     * Holds only the top-level tiles; folder tiles keep their own adapters for their children. It
     * stays null until onCreate or onCreateView calls initAdapter.
     */
    private TilesGridAdapter mAdapter;
    /**
     * When true, onSaveInstanceState stores only a no-animation flag and the expanded folder id
     * instead of parcelling every tile. onStart sets it back to false.
     */
    private boolean mQuickSaveInstanceState = false;
    /**
     * Boxed so that null can mean "not measured yet". initSizes fills it before
     * updatePinnedTilesPadding unboxes it.
     */
    private Boolean mLandscape;
    /**
     * Screen size in pixels taken from the Start activity. It is used for the tile size and for
     * the pivot of the entry animation.
     */
    private Point mScreenSize;
    /**
     * Column count in grid cells, already doubled by getNumTileColumns(Context). It is zero until
     * initSizes runs.
     */
    private int mNumTileColumns;
    /**
     * Width of one grid cell in pixels. A value of zero makes onCreateView and onResume call
     * initSizes.
     */
    private int mSingleTileSize;

    /**
     * Implemented by the host activity. Every call from this fragment checks getActivity()
     * instanceof StartScreenListener first, so under any other host those calls do nothing or
     * return null or false.
     */
    public interface StartScreenListener {
        AppWidgetManager getAppWidgetManager();
        void savePinnedTilesToDb();
        LauncherAppWidgetHost getAppWidgetHost();
        void startDraggingTile(View view, Tile tile, float diffX, float diffY, float touchX, float touchY);
        void dragTile(View view, Tile tile, float x, float y, float touchX, float touchY);
        void dropTile(View view, Tile tile, float x, float y);
        void setPendingDragView(View view);
        View getPendingDragView();
        void resetPendingDragView();
        void animateTilesOut(StartScreen startScreen, RelativeLayout pinnedTilesWrapper, View view, int singleTileSize, int numTileColumns);
        boolean isDraggingTile();
        Tile getDraggingTile();
        void initLiveTilesPermissions();
        void loadLiveTiles();
        Integer getEditModeButtonsHeight();
        boolean isEditMode(boolean ignoreLocked);
        Tile getSelectedEditModeTile();
        void selectEditModeTile(View view, Tile tile);
        void startEditMode(View view, Tile tile, boolean animate);
        void onShowAllApps();
        void endEditMode();
    }

    /**
     * initAdapter can run here before initSizes, which builds the adapter with zero columns and
     * size; initSizes later pushes the real values into it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mAdapter == null) {
            initAdapter(savedInstanceState);
        }
    }

    /**
     * Reverses onStop: live tiles resume, and the adapters of expanded folders are refreshed so
     * their children redraw.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (mAdapter != null) {
            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);

                // Pairs with setLiveTilesPaused(true) in onStop.
                tile.setLiveTilesPaused(false);

                if (tile instanceof FolderTile) {
                    // Only expanded folders with an adapter are refreshed, because collapsed
                    // folders show no child views.
                    if ((((FolderTile) tile).getAdapter() != null) && ((FolderTile) tile).isExpanded()) {
                        ((FolderTile) tile).getAdapter().notifyDataSetChanged();
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        // A quick save covers only one stop-and-save cycle; the next one parcels the full tile
        // list unless the host sets the flag again.
        mQuickSaveInstanceState = false;
    }

    /**
     * Applies settings changed while the screen was away and puts the tiles back to their normal
     * appearance.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);
            if (pinnedTiles != null) {
                // Reads the "edit_mode_anim" preference, default true, so a change made in the
                // preferences takes effect on return.
                pinnedTiles.setEditModeAnimation(prefs.getBoolean("edit_mode_anim", true));
            }
        }

        // Zero means the sizes were never computed for this instance.
        if (getSingleTileSize() == 0) {
            initSizes();
        }

        if (getView() != null) {
            RelativeLayout pinnedTilesWrapper = (RelativeLayout) getView().findViewById(R.id.pinnedTilesWrapper);
            if (pinnedTilesWrapper != null) {
                ScrollView pinnedTilesScrollView = (ScrollView) pinnedTilesWrapper.findViewById(R.id.pinnedTilesScrollView);
                // Undoes the starting state that animateTiles sets (half scale, 5 degree tilt,
                // zero alpha, hidden scrollbar), so a screen whose animation was cut short still
                // shows at full size.
                pinnedTilesScrollView.setVerticalScrollBarEnabled(true);
                pinnedTilesScrollView.setScaleX(1);
                pinnedTilesScrollView.setScaleY(1);
                pinnedTilesScrollView.setRotationX(0);
                pinnedTilesScrollView.setAlpha(1);
            }
        }
    }

    /**
     * The host calls this before a state save that needs only the light form. onStart clears the
     * flag.
     */
    public void setQuickSaveInstanceState(boolean quickSaveInstanceState) {
        mQuickSaveInstanceState = quickSaveInstanceState;        
    }

    /**
     * Has two forms. A quick save writes "no_tiles_anim" and at most one expanded folder id, which
     * onCreateView reads to skip the entry animation and loadTiles uses to reopen that folder. A
     * full save parcels the whole tile list under "tiles", which initAdapter restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mAdapter != null) {
            if (mQuickSaveInstanceState) {
                outState.putBoolean("no_tiles_anim", true);

                // Look for expanded folders, then save their ids, so we can
                // expand the correct folder when the view is recreated.
                for (int t = 0; t < mAdapter.getCount(); t++) {
                    Tile tile = mAdapter.getItem(t);
                    if ((tile instanceof FolderTile) && ((FolderTile) tile).isExpanded()) {
                        outState.putLong("expanded_folder", tile.getId());
                        // Returning ends the loop at the first expanded folder, so only one folder
                        // id is ever saved.
                        return;
                    }
                }
            }
            else {
                outState.putParcelableArrayList("tiles", mAdapter.getTiles());
            }
        }
    }

    /**
     * Pauses live tiles while the screen is not visible; onStart resumes them.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mAdapter != null) {
            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);

                tile.setLiveTilesPaused(true);
            }
        }
    }

    /**
     * Picks the tile list in this order: the parcelled "tiles" from a full save, then the current
     * adapter's tiles, then an empty list. An empty list makes onCreateView start loadTiles.
     */
    private void initAdapter(Bundle savedInstanceState) {
        ArrayList<Tile> tiles = null;

        if ((savedInstanceState != null) && savedInstanceState.containsKey("tiles")) {
            tiles = savedInstanceState.getParcelableArrayList("tiles");
        }

        if (tiles == null) {
            if (mAdapter != null) {
                tiles = mAdapter.getTiles();
            }
            else {
                tiles = new ArrayList<Tile>();
            }
        }

        if (tiles.size() > 0) {
            for (Tile tile : tiles) {
                // Each tile is tied back to this fragment after it comes out of a Bundle or a
                // previous adapter.
                tile.restore(this);
            }
        }

        // Reads the current sizes, which are zero when onCreate runs before initSizes.
        mAdapter = new TilesGridAdapter(this, tiles, getNumTileColumns(), getSingleTileSize());
    }

    /**
     * Turns a screen pixel point into a grid cell for a dragged tile and writes it to the tile.
     * The point is made relative to the grid content and shifted by the scroll offset. It is then
     * converted to a cell, checked against the expanded folder bands so the tile stays in or
     * leaves its folder, and clamped. For example, with 8 columns a tile 2 wide landing at column
     * 7 ends at column 6.
     */
    public void applyDropTargetPosition(Tile tile, int x, int y) {
        SparseIntArray spaceForExpandedFolders = new SparseIntArray();
        int tileWidth = tile.getWidth();
        // A width of zero is treated as the full row width, so the right-edge clamp pins such a
        // tile to column 0.
        if (tileWidth == 0) {
            tileWidth = getNumTileColumns();
        }
        Tile bottomTile = null;
        if (getAdapter() != null) {
            bottomTile = getAdapter().getBottomTile();
        }
        int maxY = 0;
        if (bottomTile != null) {
            // maxY is the first row below the lowest tile. For a bottom tile at row 10 that is 2
            // high, maxY is 12, and a drop can reach that row but no further.
            maxY = bottomTile.getY() + bottomTile.getHeight();
        }
        int targetX = x;
        int targetY = y;

        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);

            if (pinnedTiles != null) {
                spaceForExpandedFolders = pinnedTiles.getSpaceForExpandedFolders();

                Rect parentRect = new Rect();
                pinnedTiles.getGlobalVisibleRect(parentRect);

                // Subtracts the grid's on-screen left and top plus its padding, so (0,0) is the
                // top-left of the first cell.
                targetX -= parentRect.left + pinnedTiles.getPaddingLeft();
                targetY -= parentRect.top + pinnedTiles.getPaddingTop();
            }

            ScrollView pinnedTilesScrollView = (ScrollView) getView().findViewById(R.id.pinnedTilesScrollView);
            if (pinnedTilesScrollView != null) {
                // Adds how far the content is scrolled, less the scroll view's top padding and
                // floored at zero, so a drop on scrolled content maps to the rows under the
                // finger.
                int scrollYOffset = pinnedTilesScrollView.getScrollY() - pinnedTilesScrollView.getPaddingTop();
                if (scrollYOffset < 0) {
                    scrollYOffset = 0;
                }
                targetY += scrollYOffset;
            }
        }

        // Convert actual screen position to pinned tiles grid position.
        Point point = new Point();
        // If the conversion throws, point stays at (0,0) and the clamps below still give a valid
        // cell.
        try {
            point = TilesGridView.convertFromActualTilePosition(targetX, targetY, getSingleTileSize(), getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));
        }
        catch (Exception e) {}

        // Check if the tile is hovering over a location inside its parent folder...
        // if so, keep the tile in its parent folder, otherwise remove it from the folder.

        if (tile.isInFolder()) {
            // A tile inside a folder is either kept in that folder's open band of rows or taken
            // out of the folder.
            final FolderTile folder = tile.getParentFolder();
            if (folder != null) {
                boolean inFolder = false;

                // Check the rows below the folder.
                for (int row = folder.getY() + folder.getHeight(); (row < maxY) || (row < point.y + tile.getHeight()); row++) {
                    int spaceForExpandedFolder = spaceForExpandedFolders.get(row);
                    if ((spaceForExpandedFolder > 0) && (point.y + tile.getHeight() > row) && (point.y <= row + spaceForExpandedFolder)) {
                        targetY -= (row + 1) * getSingleTileSize();
                        point.y -= row + 1;
                        inFolder = true;

                        // Expand bottom row to fit expanded folder.
                        maxY += spaceForExpandedFolder;
                        break;
                    }
                }

                // In the folder case point is computed again from the rebased pixel offset, after
                // also taking off the scroll view's top padding; this overwrites the row set in
                // the loop.
                if (inFolder) {
                    if (getView() != null) {
                        ScrollView pinnedTilesScrollView = (ScrollView) getView().findViewById(R.id.pinnedTilesScrollView);
                        if (pinnedTilesScrollView != null) {
                            targetY -= pinnedTilesScrollView.getPaddingTop();

                            // Convert actual screen position to pinned tiles grid position.
                            try {
                                point = TilesGridView.convertFromActualTilePosition(targetX, targetY, getSingleTileSize(), getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));
                            }
                            catch (Exception e) {}
                        }
                    }
                }
                else {
                    // Leaving the folder: open folders are collapsed, and the callback handed to
                    // the grid view unpins the old folder if it now holds no tiles.
                    collapseFolders(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (folder.getTiles().size() <= 0) {
                                    // Delete empty folders.
                                    unpinTile(folder);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                    // The tile is removed here, outside the callback, so the callback's empty
                    // check already sees the folder without it.
                    folder.removeTile(tile);
                }
            }
        }

        // Keeps the whole tile inside columns 0 to getNumTileColumns() minus its width, and rows 0
        // to maxY.
        if (point.x < 0) {
            point.x = 0;
        }

        if (point.x + tileWidth > getNumTileColumns()) {
            point.x = getNumTileColumns() - tileWidth;
        }

        if (point.y < 0) {
            point.y = 0;
        }

        if (point.y > maxY) {
            point.y = maxY;
        }

        tile.setX(point.x);
        tile.setY(point.y);
    }

    /**
     * The adapter places the tile and adds it; the database is written on a background task. After
     * the next layout pass the scroll view scrolls so the row above the tile is at the top. For
     * example, row 6 with 100 px cells scrolls to y 500.
     */
    public void pinTile(final Tile tile) {
        if (mAdapter != null) {
            mAdapter.applyNewTilePosition(tile);
            mAdapter.pin(tile);

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    savePinnedTilesToDb();

                    return null;
                }
            }.execute();

            if (getView() != null) {
                final ScrollView pinnedTilesScrollView = (ScrollView) getView().findViewById(R.id.pinnedTilesScrollView);
                if (pinnedTilesScrollView != null) {
                    pinnedTilesScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The layout listener removes itself on its first call, so the scroll
                            // happens once per pin.
                            pinnedTilesScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            pinnedTilesScrollView.smoothScrollTo(0, (tile.getY() - 1) * getSingleTileSize());
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts as a 2x2 shortcut at the origin; applyNewTilePosition in pinTile decides where it
     * ends up.
     */
    public void pinApp(App app) {
        Tile tile = new ShortcutTile(app, 0, 0, 2, 2);
        pinTile(tile);
    }

    /**
     * Unpins, then saves and refreshes the view.
     */
    public boolean unpinTile(Tile tile) {
        return unpinTile(tile, true);
    }

    /**
     * Returns true whenever the tile and adapter are non-null, whether or not the tile was found.
     * With saveAndUpdateView false, nothing is saved or refreshed, so a caller can unpin many
     * tiles and save once, as onAppsUpdated does.
     */
    public boolean unpinTile(Tile tile, boolean saveAndUpdateView) {
        boolean removed = false;

        if ((tile != null) && (mAdapter != null)) {
            // Clears the host's edit mode selection first, so the host is not left holding a
            // removed tile.
            if (tile.equals(getSelectedEditModeTile())) {
                selectEditModeTile(null, null);
            }

            if (tile.isInFolder()) {
                FolderTile folder = tile.getParentFolder();

                if (folder != null) {
                    TilesGridAdapter adapter = folder.getAdapter();
                    if (adapter != null) {
                        // With a folder adapter the child goes through the adapter without saving;
                        // otherwise it is taken straight from the folder's list.
                        adapter.unpin(tile, false);
                    }
                    else {
                        folder.removeTile(tile);
                    }

                    // A folder left with no tiles is removed from the top level too, without a
                    // save of its own; the save below covers both changes.
                    if (folder.getTiles().size() <= 0) {
                        // Delete empty folders.
                        mAdapter.unpin(folder, false);
                    }

                    if (saveAndUpdateView) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
            else {
                // A top-level tile lets the adapter do the save and refresh when saveAndUpdateView
                // is true.
                mAdapter.unpin(tile, saveAndUpdateView);
            }

            if (saveAndUpdateView) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        savePinnedTilesToDb();
                        return null;
                    }
                }.execute();
            }

            removed = true;
        }

        return removed;
    }

    /**
     * Returns false when no pinned tile launches the app, because unpinTile(null) does nothing.
     */
    public boolean unpinApp(App app) {
        return unpinTile(getPinnedApp(app));
    }

    /**
     * Returns the first match in adapter order. It looks at top-level tiles and, through
     * FolderTile.getPinnedApp, inside folders. For a folder the loop variable is replaced by the
     * folder's result, which may be null, and then fails the instanceof test.
     */
    public Tile getPinnedApp(App app) {
        if ((app != null) && (mAdapter != null)) {
            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);
                if (tile instanceof FolderTile) {
                    tile = ((FolderTile) tile).getPinnedApp(app);
                }
                if ((tile instanceof ShortcutTile) && ((ShortcutTile) tile).isAppLauncher()) {
                    if (app.isMatchingApp(((ShortcutTile) tile).getApp())) {
                        return tile;
                    }
                }
            }
        }

        return null;
    }

    public boolean isAppPinned(App app) {
        return getPinnedApp(app) != null;
    }

    /**
     * Checks top-level folders only.
     */
    public boolean hasExpandedFolders() {
        if (mAdapter != null) {
            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);
                if ((tile instanceof FolderTile) && ((FolderTile) tile).isExpanded()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void collapseFolders() {
        collapseFolders(null);
    }

    /**
     * Sets the callback on the grid view before any folder starts collapsing. This happens even
     * when no folder is expanded, and also when the callback is null.
     */
    public void collapseFolders(Runnable animCompleteCallback) {
        if (mAdapter != null) {
            if (getView() != null) {
                TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);

                if (pinnedTiles != null) {
                    pinnedTiles.setFolderCollapseCallback(animCompleteCallback);
                }
            }

            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);

                if ((tile instanceof FolderTile) && ((FolderTile) tile).isExpanded()) {
                    ((FolderTile) tile).collapse(this);
                }
            }
        }
    }

    /**
     * If the host is already in edit mode, for example after the view is rebuilt, the grid
     * re-enters it without animation. The stored layout is then normalised in the background.
     * Empty rows are removed a second time because pulling a tile back from the edge can push
     * other tiles down and open new gaps.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (isEditMode(true)) {
            startedEditMode(getSelectedEditModeTile(), false);
        }

        // This uses mAdapter without a null check; onCreate has already created it by this point.
        if (mAdapter.getCount() > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // Look for empty rows and remove them.
                    TilesGridAdapter.removeEmptyRows(mAdapter.getTiles(), getNumTileColumns(), null);

                    // Look for tiles that are over the edge and fix them.
                    fixTilesOverEdge(mAdapter.getTiles(), getNumTileColumns());

                    // Look for empty rows and remove them.
                    TilesGridAdapter.removeEmptyRows(mAdapter.getTiles(), getNumTileColumns(), null);

                    return null;
                }
            }.execute();
        }
    }

    /**
     * Builds the screen: sets the background, adds padding for the navigation bar, and wires
     * clicks on the empty area, the all-apps button and the tiles into edit mode and tile actions.
     * It then attaches the adapter, loading tiles from the database when the adapter is empty.
     * Sizes are computed first so an adapter built here gets real values.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (getSingleTileSize() == 0) {
            initSizes();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final View rootView = inflater.inflate(R.layout.fragment_start, container, false);

        // The "tile_wallpaper" and "none" styles give the root the theme's colorBackground. Any
        // other style, "wallpaper" by default, leaves the root background as the layout sets it.
        if ((prefs.getString("background_style", "wallpaper").equals("tile_wallpaper") || prefs.getString("background_style", "wallpaper").equals("none")) && (rootView != null)) {
            TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
            int color = Color.TRANSPARENT;
            // Uses the resolved value only when it is a colour integer; a reference or drawable
            // falls back to transparent.
            if ((typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
                color = typedValue.data;
            }
            rootView.setBackgroundColor(color);
        }

        if (rootView != null) {
            final ScrollView pinnedTilesScrollView = (ScrollView) rootView.findViewById(R.id.pinnedTilesScrollView);
            final TilesGridView pinnedTiles = (TilesGridView) rootView.findViewById(R.id.pinnedTiles);

            LinearLayout allAppsButton = (LinearLayout) rootView.findViewById(R.id.allAppsButton);

            if (pinnedTilesScrollView != null) {
                // A tap on empty space leaves edit mode, and a long press enters it with no tile
                // selected.
                pinnedTilesScrollView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isEditMode(true)) {
                            endEditMode();
                        }
                    }
                });

                pinnedTilesScrollView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        boolean handled = true;

                        if (!isEditMode(true)) {
                            startEditMode();
                        } else {
                            // Returning false while already in edit mode leaves the long press
                            // unhandled.
                            handled = false;
                        }

                        return handled;
                    }
                });
            }

            // The navigation bar takes the right edge in landscape and the bottom in portrait, so
            // its size is added to that side's padding and the last tiles can scroll clear of it.
            int navBarSize = 0;
            boolean landscape = false;
            if (getActivity() instanceof Start) {
                landscape = ((Start) getActivity()).isLandscape();
                if (landscape) {
                    navBarSize = ((Start) getActivity()).getNavigationBarSize().x;
                }
                else {
                    navBarSize = ((Start) getActivity()).getNavigationBarSize().y;
                }
            }

            if (landscape) {
                if (pinnedTilesScrollView != null) {
                    pinnedTilesScrollView.setPadding(pinnedTilesScrollView.getPaddingLeft(), pinnedTilesScrollView.getPaddingTop(), pinnedTilesScrollView.getPaddingRight() + navBarSize, pinnedTilesScrollView.getPaddingBottom());
                }
            }
            else {
                if (pinnedTilesScrollView != null) {
                    pinnedTilesScrollView.setPadding(pinnedTilesScrollView.getPaddingLeft(), pinnedTilesScrollView.getPaddingTop(), pinnedTilesScrollView.getPaddingRight(), pinnedTilesScrollView.getPaddingBottom() + navBarSize);
                }
            }

            // The all-apps button is ignored in edit mode.
            allAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isEditMode(true)) {
                        if (getActivity() instanceof StartScreenListener) {
                            ((StartScreenListener) getActivity()).onShowAllApps();
                        }
                    }
                }
            });

            if (pinnedTiles != null) {
                pinnedTiles.setEditModeAnimation(prefs.getBoolean("edit_mode_anim", true));

                // Finds the tile at the tapped position. folderPosition of 0 or more means the tap
                // hit a child of the folder at that adapter position; -1 or less means a top-level
                // tile.
                pinnedTiles.setOnItemClickListener(new TilesGridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id) {
                        Tile tile;

                        if (folderPosition >= 0) {
                            tile = null;
                            Tile folderTile = mAdapter.getItem(folderPosition);
                            if ((folderTile != null) && (folderTile instanceof FolderTile)) {
                                tile = ((FolderTile) folderTile).getAdapter().getItem(position);
                            }
                        }
                        else {
                            tile = mAdapter.getItem(position);
                        }

                        if (tile != null) {
                            // In edit mode, a tap on a tile other than the selected one selects
                            // it. Otherwise only folder tiles react, so folders still open and
                            // close while editing. Outside edit mode the tile handles the tap
                            // itself.
                            if (isEditMode(true)) {
                                // isEditMode(true) and isEditMode() differ only in the
                                // ignoreLocked flag passed to the host.
                                if (isEditMode() && !tile.equals(getSelectedEditModeTile())) {
                                    selectEditModeTile(view, tile);
                                }
                                else if (tile instanceof FolderTile) {
                                    tile.onClick(StartScreen.this, view);
                                }
                            }
                            else {
                                tile.onClick(StartScreen.this, view);
                            }
                        }
                    }
                });

                // A long press selects the tile when already in edit mode, or starts edit mode
                // with this tile selected. Returns false only when no tile is found at the
                // position.
                pinnedTiles.setOnItemLongClickListener(new TilesGridView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(TilesGridView parent, View view, int folderPosition, int position, long id) {
                        boolean handled = true;
                        Tile tile;

                        if (folderPosition >= 0) {
                            tile = null;
                            Tile folderTile = mAdapter.getItem(folderPosition);
                            if ((folderTile != null) && (folderTile instanceof FolderTile)) {
                                tile = ((FolderTile) folderTile).getAdapter().getItem(position);
                            }
                        }
                        else {
                            tile = mAdapter.getItem(position);
                        }

                        if (tile != null) {
                            if (isEditMode(true)) {
                                if (isEditMode()) {
                                    selectEditModeTile(view, tile);
                                }
                            }
                            else {
                                startEditMode(view, tile);
                            }
                        }
                        else {
                            handled = false;
                        }

                        return handled;
                    }
                });

                // Taps and long presses on the grid outside any tile behave like those on the
                // scroll view.
                pinnedTiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isEditMode(true)) {
                            endEditMode();
                        }
                    }
                });

                pinnedTiles.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        boolean handled = true;

                        if (!isEditMode(true)) {
                            startEditMode();
                        }
                        else {
                            handled = false;
                        }

                        return handled;
                    }
                });

                // Called by the grid view's unpin action. It finds the tile the same way as a tap,
                // then unpins and saves it.
                pinnedTiles.setOnItemUnpinListener(new TilesGridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id) {
                        Tile tile;

                        if (folderPosition >= 0) {
                            tile = null;
                            Tile folderTile = mAdapter.getItem(folderPosition);
                            if ((folderTile != null) && (folderTile instanceof FolderTile)) {
                                tile = ((FolderTile) folderTile).getAdapter().getItem(position);
                            }
                        }
                        else {
                            tile = mAdapter.getItem(position);
                        }

                        if (tile != null) {
                            unpinTile(tile);
                        }
                    }
                });

                // Called by the grid view's resize action. Tiles inside a folder use the folder's
                // adapter, so the space-making below happens within that folder.
                pinnedTiles.setOnItemResizeListener(new TilesGridView.OnItemClickListener() {
                    @Override
                    public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id) {
                        Tile tile;
                        TilesGridAdapter adapter = mAdapter;

                        if (folderPosition >= 0) {
                            tile = null;
                            Tile folderTile = mAdapter.getItem(folderPosition);
                            if ((folderTile != null) && (folderTile instanceof FolderTile)) {
                                adapter = ((FolderTile) folderTile).getAdapter();
                                tile = adapter.getItem(position);
                            }
                        }
                        else {
                            tile = mAdapter.getItem(position);
                        }

                        if (tile != null) {
                            // resize runs on the main thread; the grid repair and the save that
                            // follow run in background tasks.
                            tile.resize(StartScreen.this);
                            final TilesGridAdapter finalAdapter = adapter;
                            final Tile finalTile = tile;

                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    // Reset tile drag moved to show changes in the tile's position as we make space for it in the tiles.
                                    finalAdapter.resetTileDragMoved();

                                    // If tile is out of bounds, move it in bounds.
                                    Rect tileRect = finalTile.getRect(getNumTileColumns());
                                    // A tile that grew past the right edge is shifted left. For
                                    // example, with 8 columns a 4-wide tile at column 6 has right
                                    // 10 and moves to column 4.
                                    if (tileRect.right > getNumTileColumns()) {
                                        finalTile.setX(getNumTileColumns() - tileRect.width());
                                    }

                                    // Make room for the newly resized tile.
                                    finalAdapter.makeSpaceInTiles(finalTile);

                                    // Look for empty rows and remove them.
                                    finalAdapter.removeEmptyRows();

                                    return null;
                                }

                                // The view is refreshed on the main thread, then the new layout is
                                // saved in a separate background task.
                                @Override
                                protected void onPostExecute(Void result) {
                                    mAdapter.notifyDataSetChanged();

                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            savePinnedTilesToDb();
                                            return null;
                                        }
                                    }.execute();
                                }
                            }.execute();
                        }
                    }
                });

                // The entry animation plays unless a quick save set "no_tiles_anim". A zero folder
                // id means no folder is reopened.
                boolean animateTiles = true;
                long expandedFolder = 0;

                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey("no_tiles_anim")) {
                        if (!savedInstanceState.getBoolean("no_tiles_anim")) {
                            animateTiles = true;
                        } else {
                            animateTiles = false;
                        }
                    }

                    if (savedInstanceState.containsKey("expanded_folder")) {
                        expandedFolder = savedInstanceState.getLong("expanded_folder");
                    }
                }

                if (mAdapter == null) {
                    initAdapter(savedInstanceState);
                }

                pinnedTiles.setAdapter(mAdapter);

                // An empty adapter means the tiles have not been loaded yet. The scroll view stays
                // hidden until loadTiles fills it, so an empty grid is not shown first.
                if (mAdapter.getCount() <= 0) {
                    if (pinnedTilesScrollView != null) {
                        pinnedTilesScrollView.setVisibility(View.GONE);
                    }

                    if (getActivity() != null) {
                        loadTiles(animateTiles, expandedFolder);
                    }
                    else {
                        // If no activity is attached yet, a background task waits until one is,
                        // then loads on the main thread.
                        final boolean finalAnimateTiles = animateTiles;
                        final long finalExpandedFolder = expandedFolder;
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                while (getActivity() == null) {}
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                loadTiles(finalAnimateTiles, finalExpandedFolder);
                            }
                        }.execute();
                    }
                }
            }
        }

        return rootView;
    }

    /**
     * Reads the stored tiles in the background, or the default layout for screen 0. It reopens the
     * requested folder, sorts and normalises the list, and saves any tile without an id. On the
     * main thread it then replaces the adapter's contents and shows the scroll view. The entry
     * animation and live tile loading run only when this fragment is the host's current screen.
     */
    public void loadTiles(final boolean animateTiles, final long expandedFolder) {
        new AsyncTask<Void, Void, ArrayList<Tile>>() {
            @Override
            protected ArrayList<Tile> doInBackground(Void... params) {
                int screenNum = getScreenNum();

                AppWidgetManager appWidgetManager = null;
                if (getActivity() instanceof StartScreenListener) {
                    appWidgetManager = ((StartScreenListener) getActivity()).getAppWidgetManager();
                }

                ArrayList<Tile> tiles = getPinnedTilesFromDb(getActivity(), screenNum, appWidgetManager);

                // Only screen 0 gets default tiles, so other empty screens stay empty.
                if ((tiles.size() <= 0) && (screenNum == 0)) {
                    tiles = getDefaultPinnedTiles(getActivity());
                }

                // Matches the id saved by a quick onSaveInstanceState and expands only that
                // folder.
                if (expandedFolder != 0) {
                    for (Tile tile : tiles) {
                        if ((tile instanceof FolderTile) && (tile.getId() == expandedFolder)) {
                            ((FolderTile) tile).setExpanded();
                            break;
                        }
                    }
                }

                TilesGridAdapter.sortTiles(tiles);

                // The same three normalising steps as onViewCreated, applied to the new list
                // before it reaches the adapter.
                TilesGridAdapter.removeEmptyRows(tiles, getNumTileColumns(), null);
                fixTilesOverEdge(tiles, getNumTileColumns());
                TilesGridAdapter.removeEmptyRows(tiles, getNumTileColumns(), null);

                // Save the default tiles (they have no id yet), so later starts load them from the database
                for (Tile tile : tiles) {
                    // Default tiles have no id yet; saving gives them one, so the next load finds
                    // them in the database and savePinnedTilesToDb does not delete them.
                    if (tile.getId() == null) {
                        tile.save(getActivity(), screenNum);
                    }
                }

                return tiles;
            }

            @Override
            protected void onPostExecute(ArrayList<Tile> tiles) {
                // The adapter's contents are replaced instead of adding to them, so a repeated
                // load does not duplicate tiles.
                mAdapter.clear();
                mAdapter.addAll(tiles);

                if (getView() != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    if (animateTiles && prefs.getBoolean("animate_tiles_home", true) &&
                            (getActivity() instanceof StartListener) &&
                            StartScreen.this.equals(((StartListener) getActivity()).getCurrentStartScreen())) {
                        animateTiles();

                        if (getActivity() instanceof StartScreenListener) {
                            // With both "live_tiles" and "live_tiles_purchased" set, the host
                            // starts the permission flow; otherwise it loads live tiles directly.
                            if (prefs.getBoolean("live_tiles", true) && (prefs.getBoolean("live_tiles_purchased", false))) {
                                ((StartScreenListener) getActivity()).initLiveTilesPermissions();
                            }
                            else {
                                ((StartScreenListener) getActivity()).loadLiveTiles();
                            }
                        }
                    }

                    View pinnedTilesScrollView = getView().findViewById(R.id.pinnedTilesScrollView);
                    if (pinnedTilesScrollView != null) {
                        pinnedTilesScrollView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }.execute();
    }

    /**
     * Pulls tiles back inside the right edge and pushes down whatever is in the way, recursing
     * into folders. If the cells just left of the edge are free, the tile is simply shifted. For
     * example, with 8 columns a 4-wide tile at column 6 moves to column 4. Otherwise it moves to
     * column 0 below the tile found there, and the tiles beneath are pushed down to match.
     */
    public static void fixTilesOverEdge(List<Tile> tiles, int numTileColumns) {
        for (int t = 0; t < tiles.size(); t++) {
            Tile tile = tiles.get(t);
            Rect tileRect = tile.getRect(numTileColumns);

            // If tile is out of bounds, try moving it back in bounds.
            if (tileRect.right > numTileColumns) {
                // The tile being fixed is left out of every overlap search, so it never collides
                // with itself.
                ArrayList<Tile> ignoreTiles = new ArrayList<Tile>();
                ignoreTiles.add(tile);

                if (TilesGridAdapter.getTileAt(tiles, tileRect.left - (tileRect.right - numTileColumns), tileRect.top, tileRect.width(), tileRect.height(), numTileColumns, ignoreTiles) != null) {
                    tile.setX(0);

                    // Look for bottom bounds for horizontal scan.
                    Tile leftTile = null;
                    // Looks at column 0 over a strip that starts at the tile's bottom row and
                    // grows upward one row at a time, so the first tile found is the one nearest
                    // the bottom.
                    for (int bottomOffset = 1; bottomOffset <= tileRect.height(); bottomOffset++) {
                        leftTile = TilesGridAdapter.getTileAt(tiles, 0, tileRect.bottom - bottomOffset, tileRect.width(), bottomOffset, numTileColumns, ignoreTiles);
                        if (leftTile != null) {
                            break;
                        }
                    }

                    if (leftTile != null) {
                        // Fit tile to attach to left tile.
                        int amount = leftTile.getY() + leftTile.getHeight() - tile.getY();
                        tile.setY(leftTile.getY() + leftTile.getHeight());

                        // Move down tiles below the fixed tile.
                        for (int tj = 0; tj < tiles.size(); tj++) {
                            Tile moveDownTile = tiles.get(tj);
                            if (moveDownTile.equals(tile)) continue;

                            if (moveDownTile.getY() + moveDownTile.getHeight() > tile.getY()) {
                                moveDownTile.setY(moveDownTile.getY() + amount);
                            }
                        }
                    }
                }
                else {
                    tile.setX(tileRect.left - (tileRect.right - numTileColumns));
                }

                // Move down tiles in the way of the fixed tile.
                tileRect = tile.getRect(numTileColumns);
                Tile overlappingTile = null;
                // Each tile still overlapping the fixed tile is moved to start at its bottom row,
                // and tiles below that one move by the same distance. This repeats until the fixed
                // tile's cells are clear.
                while ((overlappingTile = TilesGridAdapter.getTileAt(tiles, tileRect.left, tileRect.top, tileRect.width(), tileRect.height(), numTileColumns, ignoreTiles)) != null) {
                    int amount = tileRect.bottom - overlappingTile.getY();
                    overlappingTile.setY(tileRect.bottom);

                    // Move down tiles below the moved tile.
                    for (int tj = 0; tj < tiles.size(); tj++) {
                        Tile moveDownTile = tiles.get(tj);
                        if (moveDownTile.equals(overlappingTile)) continue;

                        if (moveDownTile.getY() + moveDownTile.getHeight() > overlappingTile.getY()) {
                            moveDownTile.setY(moveDownTile.getY() + amount);
                        }
                    }
                }
            }

            // Look for folders...
            // Fix tiles over edge inside folders.
            if (tile instanceof FolderTile) {
                // Folder contents use the same column count as the top level.
                fixTilesOverEdge(((FolderTile) tile).getTiles(), numTileColumns);
            }
        }
    }

    /**
     * Collects widget ids from top-level tiles only; widgets inside folders are not included.
     */
    public ArrayList<Integer> getWidgetIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();

        if (mAdapter != null) {
            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);
                if (tile instanceof WidgetTile) {
                    ids.add(((WidgetTile) tile).getWidgetId());
                }
            }
        }

        return ids;
    }

    /**
     * Plays the entry animation on the scroll view. It starts at half scale, tilted 5 degrees,
     * fully transparent, with a pivot at the horizontal centre and 70 percent down the screen. It
     * returns to normal together over 200 ms with deceleration. The scrollbar is hidden until the
     * animation ends, and the wrapper is made visible as it starts.
     */
    public void animateTiles() {
        if (getView() != null) {
            RelativeLayout pinnedTilesWrapper = (RelativeLayout) getView().findViewById(R.id.pinnedTilesWrapper);
            if (pinnedTilesWrapper != null) {
                final ScrollView pinnedTilesScrollView = (ScrollView) pinnedTilesWrapper.findViewById(R.id.pinnedTilesScrollView);

                int animSpeed = 200;

                pinnedTilesScrollView.setVerticalScrollBarEnabled(false);

                pinnedTilesScrollView.setScaleX(0.5f);
                pinnedTilesScrollView.setScaleY(0.5f);
                // mScreenSize is set by initSizes, which onCreateView runs before any tiles are
                // loaded.
                pinnedTilesScrollView.setPivotX(mScreenSize.x / 2);
                pinnedTilesScrollView.setPivotY((float) (mScreenSize.y * 0.7));
                pinnedTilesScrollView.setRotationX(5);
                pinnedTilesScrollView.setAlpha(0);

                AnimatorSet anim = new AnimatorSet();
                anim.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator rotateXAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "rotationX", 0);
                rotateXAnim.setDuration(animSpeed);
                ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "scaleX", 1);
                scaleXAnim.setDuration(animSpeed);
                ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "scaleY", 1);
                scaleYAnim.setDuration(animSpeed);
                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pinnedTilesScrollView, "alpha", 1);
                fadeAnim.setDuration(animSpeed);
                anim.play(rotateXAnim).with(scaleXAnim).with(scaleYAnim).with(fadeAnim);

                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        pinnedTilesScrollView.setVerticalScrollBarEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                anim.start();

                pinnedTilesWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The exit animation belongs to the host; the fragment only passes its wrapper view and grid
     * sizes.
     */
    public void animateTilesOut(View view) {
        if (getView() != null) {
            RelativeLayout pinnedTilesWrapper = (RelativeLayout) getView().findViewById(R.id.pinnedTilesWrapper);
            if (pinnedTilesWrapper != null) {
                if (getActivity() instanceof StartScreenListener) {
                    ((StartScreenListener) getActivity()).animateTilesOut(this, pinnedTilesWrapper, view, getSingleTileSize(), getNumTileColumns());
                }
            }
        }
    }

    public TilesGridAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Returns 0 when no arguments were set or the key is missing.
     */
    public int getScreenNum() {
        int screenNum = 0;

        Bundle args = getArguments();
        if (args != null) {
            screenNum = args.getInt(ARG_SCREEN_NUM);
        }

        return screenNum;
    }

    public ArrayList<Tile> getTilesNotInstalled() {
        return (mAdapter != null) ? getTilesNotInstalled(getActivity(), mAdapter.getTiles()) : new ArrayList<Tile>();
    }

    /**
     * Searches recursively. A tile whose app is not installed is added as a whole and, if it is a
     * folder, its children are not examined. The children of an installed folder are checked one
     * by one.
     */
    public static ArrayList<Tile> getTilesNotInstalled(Context context, List<Tile> tiles) {
        ArrayList<Tile> notInstalled = new ArrayList<Tile>();

        if (tiles != null) {
            for (int index = 0; index < tiles.size(); index++) {
                Tile tile = tiles.get(index);

                if (!tile.isAppInstalled(context)) {
                    notInstalled.add(tile);
                }
                else if (tile instanceof FolderTile) {
                    notInstalled.addAll(getTilesNotInstalled(context, ((FolderTile) tile).getTiles()));
                }
            }
        }

        return notInstalled;
    }

    /**
     * In the background, passes the current app list to each tile, reloads the details of tiles
     * that are still installed, and collects the ones that are not. On the main thread those are
     * unpinned without saving, the view is refreshed once, and one save runs.
     */
    public void onAppsUpdated() {
        new AsyncTask<Void, Void, ArrayList<Tile>>() {
            @Override
            protected ArrayList<Tile> doInBackground(Void... params) {
                // Locks on the fragment, so the background parts of overlapping runs do not
                // interleave.
                synchronized (StartScreen.this) {

                try {
                    if (mAdapter != null) {
                        PackageManager packageManager = getActivity().getPackageManager();

                        ArrayList<App> apps = AllApps.getInstalledApps(getActivity());

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                        for (int index = 0; index < mAdapter.getCount(); index++) {
                            Tile tile = mAdapter.getItem(index);

                            tile.onAppsUpdated(apps);

                            if (tile.isAppInstalled(getActivity())) {
                                tile.loadDetails(getActivity(), packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                        prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                        prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A failure while updating tiles is only logged; the not-installed list is
                    // still computed and returned.
                    e.printStackTrace();
                }

                return getTilesNotInstalled();

                }
            }

            @Override
            protected void onPostExecute(ArrayList<Tile> notInstalled) {
                if (notInstalled != null) {
                    // Remove uninstalled apps from the tiles and
                    // delete them from the database.
                    if (mAdapter != null) {
                        for (Tile tile : notInstalled) {
                            unpinTile(tile, false);
                        }

                        mAdapter.notifyDataSetChanged();

                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                savePinnedTilesToDb();
                                return null;
                            }
                        }.execute();
                    }
                }
            }
        }.execute();
    }

    /**
     * Saves each top-level tile and collects the ids of those tiles and of folder children. Rows
     * for this screen whose ids are not in that list are loaded once more so each can run
     * onDeleted, and are then deleted. The database then holds exactly what the adapter shows.
     */
    public void savePinnedTilesToDb() {
        if (mAdapter != null) {
            int screenNum = getScreenNum();

            ArrayList<Long> ids = new ArrayList<Long>();

            for (int t = 0; t < mAdapter.getCount(); t++) {
                Tile tile = mAdapter.getItem(t);

                if (tile != null) {
                    try {
                        // save assigns an id to a new tile, which is why the id is read after this
                        // call.
                        tile.save(getActivity(), screenNum);
                        if (tile.getId() != null) {
                            ids.add(tile.getId());
                        }

                        if (tile instanceof FolderTile) {
                            ((FolderTile) tile).compileTileIds(ids);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            AppWidgetManager appWidgetManager = null;
            try {
                if (getActivity() instanceof StartScreenListener) {
                    appWidgetManager = ((StartScreenListener) getActivity()).getAppWidgetManager();
                }
                ArrayList<App> apps = AllApps.getInstalledApps(getActivity());

                DbHelper dbHelper = new DbHelper(getActivity());
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                // Call onDeleted() for any tiles we're about to remove.
                Cursor dbTilesCursor = db.query("pinned_tiles", null, "screen_num = ? AND id NOT IN (" + TextUtils.join(", ", ids) + ")", new String[] { "" + screenNum }, null, null, "pos_y ASC, pos_x ASC");
                if (dbTilesCursor != null) {
                    if ((dbTilesCursor.getCount() > 0) && dbTilesCursor.moveToFirst()) {
                        for (int t = 0; t < dbTilesCursor.getCount(); t++) {
                            // Each stale row is turned back into a Tile so its onDeleted can
                            // release what it held before the row goes.
                            Tile tile = Tile.load(getActivity(), db, dbTilesCursor, apps, appWidgetManager);
                            if (tile != null) {
                                tile.onDeleted(this);
                            }
                            dbTilesCursor.moveToNext();
                        }
                    }

                    dbTilesCursor.close();
                }

                // Remove all tiles from db that aren't currently in the tiles list.
                db.delete("pinned_tiles", "screen_num = ? AND id NOT IN (" + TextUtils.join(", ", ids) + ")", new String[] { "" + screenNum });
                db.close();
                dbHelper.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads only rows with folder_id 0, the top-level tiles, sorted by row then column. Screen 0
     * also takes rows whose screen_num is NULL. Tiles that fail to load or whose app is not
     * installed are skipped. A null context gives an empty list.
     */
    public static ArrayList<Tile> getPinnedTilesFromDb(Context context, int screenNum, AppWidgetManager appWidgetManager) {
        ArrayList<Tile> tiles = new ArrayList<Tile>();

        if (context != null) {
            ArrayList<App> apps = AllApps.getInstalledApps(context);
            DbHelper dbHelper = new DbHelper(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String where = "folder_id = ? AND screen_num = ?";
            String[] whereArgs = new String[] { "0", "" + screenNum };
            if (screenNum == 0) {
                where = "folder_id = ? AND (screen_num = ? OR screen_num IS NULL)";
            }

            Cursor dbTilesCursor = db.query("pinned_tiles", null, where, whereArgs, null, null, "pos_y ASC, pos_x ASC");
            if (dbTilesCursor != null) {
                if ((dbTilesCursor.getCount() > 0) && dbTilesCursor.moveToFirst()) {
                    for (int t = 0; t < dbTilesCursor.getCount(); t++) {
                        Tile tile = Tile.load(context, db, dbTilesCursor, apps, appWidgetManager);

                        if ((tile != null) && tile.isAppInstalled(context)) {
                            tiles.add(tile);
                        }

                        dbTilesCursor.moveToNext();
                    }
                }

                dbTilesCursor.close();
            }

            db.close();
            dbHelper.close();
        }

        return tiles;
    }

    /**
     * Builds the first-run layout from installed apps. It picks the phone, messaging and browser
     * handlers found by intent resolution and an email app, then fills a fixed set of category
     * slots. The settings tile always goes last. Any exception drops everything built so far and
     * returns an empty list.
     */
    public static ArrayList<Tile> getDefaultPinnedTiles(Context context) {
        ArrayList<Tile> tiles = new ArrayList<Tile>();

        try {
            ArrayList<App> apps = AllApps.getInstalledApps(context);

            PackageManager packageManager = context.getPackageManager();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Intent dialerIntent = new Intent();
            dialerIntent.setAction(Intent.ACTION_CALL_BUTTON);
            // Takes the first activity that handles ACTION_CALL_BUTTON. A matching installed app
            // is preferred, and a package-name match is the fallback.
            List<ResolveInfo> dialerApps = packageManager.queryIntentActivities(dialerIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (dialerApps.size() > 0) {
                App dialerApp = new App(dialerApps.get(0));
                boolean gotDialerApp = false;
                for (App app : apps) {
                    if (app.isMatchingApp(dialerApp)) {
                        ShortcutTile tile = new ShortcutTile(app, 0, 0, 1, 1);
                        tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                        tiles.add(tile);
                        gotDialerApp = true;
                        break;
                    }
                }

                if (!gotDialerApp) {
                    for (App app : apps) {
                        String pkg = app.getPackageName();
                        if ((pkg != null) && pkg.equals(dialerApp.getPackageName())) {
                            ShortcutTile tile = new ShortcutTile(app, 0, 0, 1, 1);
                            tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                    prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                    prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                            tiles.add(tile);
                            break;
                        }
                    }
                }
            }

            // Telephony.Sms.getDefaultSmsPackage exists from API 19, so older devices get no
            // messaging tile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String smsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                Intent smsIntent = new Intent(Intent.ACTION_SEND);
                smsIntent.setType("text/plain");
                smsIntent.putExtra(Intent.EXTRA_TEXT, "");
                List<ResolveInfo> smsAppsInfo = packageManager.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
                boolean gotSmsApp = false;
                if (smsPackageName != null) {
                    // Among the activities that accept a plain-text send, only one from the
                    // default messaging package counts. The loop stops at the first one that
                    // yields a tile.
                    for (ResolveInfo smsAppInfo : smsAppsInfo) {
                        App smsApp = new App(smsAppInfo);
                        if (smsPackageName.equals(smsApp.getPackageName())) {
                            for (App app : apps) {
                                if (app.isMatchingApp(smsApp)) {
                                    ShortcutTile tile = new ShortcutTile(app, 0, 1, 1, 1);
                                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                                    tiles.add(tile);
                                    gotSmsApp = true;
                                    break;
                                }
                            }

                            if (!gotSmsApp) {
                                for (App app : apps) {
                                    if (smsPackageName.equals(app.getPackageName())) {
                                        ShortcutTile tile = new ShortcutTile(app, 0, 1, 1, 1);
                                        tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                                prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                                prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                                        tiles.add(tile);
                                        gotSmsApp = true;
                                        break;
                                    }
                                }
                            }

                            if (gotSmsApp) {
                                break;
                            }
                        }
                    }
                }
            }

            Intent browserIntent = new Intent();
            browserIntent.setAction(Intent.ACTION_VIEW);
            // Resolves an ACTION_VIEW of a bare http URI, so the first activity that can open web
            // links becomes the browser tile.
            browserIntent.setData(Uri.parse("http://"));
            List<ResolveInfo> browserApps = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (browserApps.size() > 0) {
                App browserApp = new App(browserApps.get(0));
                boolean gotBrowserApp = false;
                for (App app : apps) {
                    if (app.isMatchingApp(browserApp)) {
                        ShortcutTile tile = new ShortcutTile(app, 0, 4, 2, 2);
                        tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                        tiles.add(tile);
                        gotBrowserApp = true;
                        break;
                    }
                }

                if (!gotBrowserApp) {
                    for (App app : apps) {
                        String pkg = app.getPackageName();
                        if ((pkg != null) && pkg.equals(browserApp.getPackageName())) {
                            ShortcutTile tile = new ShortcutTile(app, 0, 4, 2, 2);
                            tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                    prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                    prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                            tiles.add(tile);
                            break;
                        }
                    }
                }
            }

            // One known mail app is preferred; the generic email known-app type is used only when
            // it is absent, and the same slot is used either way.
            boolean gotEmailApp = false;
            for (App app : apps) {
                int knownApp = app.getKnownApp();
                if (knownApp == App.KNOWN_APP_MICROSOFT_OUTLOOK) {
                    ShortcutTile tile = new ShortcutTile(app, 4, 0, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotEmailApp = true;
                    break;
                }
            }

            if (!gotEmailApp) {
                for (App app : apps) {
                    int knownApp = app.getKnownApp();
                    if (knownApp == App.KNOWN_APP_EMAIL) {
                        ShortcutTile tile = new ShortcutTile(app, 4, 0, 2, 2);
                        tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                                prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                                prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                        tiles.add(tile);
                        break;
                    }
                }
            }

            boolean gotSkypeApp = false;
            boolean gotCalendarApp = false;
            boolean gotContactsApp = false;
            boolean gotWeatherApp = false;
            boolean gotGalleryApp = false;
            boolean gotStoreApp = false;
            boolean gotMusicApp = false;
            boolean gotVideoApp = false;
            boolean gotXboxApp = false;
            boolean gotNewsApp = false;
            boolean gotOneDriveApp = false;
            boolean gotMapsApp = false;
            boolean gotWordApp = false;
            boolean gotOneNoteApp = false;
            boolean gotPowerpointApp = false;
            boolean gotExcelApp = false;
            // Goes through the apps once, in list order. Each slot takes the first app that
            // matches it, and its flag stops later apps from filling it again. Because of the
            // else-if chain, each app fills at most one slot, the first in chain order that it
            // qualifies for.
            for (App app : apps) {
                int knownApp = app.getKnownApp();
                int specialAppType = app.getSpecialAppType();
                String packageName = app.getPackageName();

                if (!gotSkypeApp && (knownApp == App.KNOWN_APP_SKYPE)) {
                    ShortcutTile tile = new ShortcutTile(app, 1, 0, 1, 1);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotSkypeApp = true;
                }
                else if (!gotCalendarApp && (specialAppType == App.SPECIAL_APP_CALENDAR)) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 0, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotCalendarApp = true;
                }
                else if (!gotContactsApp && (specialAppType == App.SPECIAL_APP_CONTACTS)) {
                    ShortcutTile tile = new ShortcutTile(app, 0, 2, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotContactsApp = true;
                }
                else if (!gotWeatherApp && (specialAppType == App.SPECIAL_APP_WEATHER)) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 2, 4, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotWeatherApp = true;
                }
                else if (!gotGalleryApp && (specialAppType == App.SPECIAL_APP_GALLERY)) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 4, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotGalleryApp = true;
                }
                else if (!gotStoreApp && (knownApp == App.KNOWN_APP_GOOGLE_PLAY_STORE)) {
                    ShortcutTile tile = new ShortcutTile(app, 4, 4, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotStoreApp = true;
                }
                else if (!gotMusicApp && (specialAppType == App.SPECIAL_APP_MUSIC)) {
                    ShortcutTile tile = new ShortcutTile(app, 0, 6, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotMusicApp = true;
                }
                else if (!gotVideoApp && (packageName != null) && packageName.contains("video")) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 6, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotVideoApp = true;
                }
                else if (!gotXboxApp && (knownApp == App.KNOWN_APP_XBOX)) {
                    ShortcutTile tile = new ShortcutTile(app, 4, 6, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotXboxApp = true;
                }
                else if (!gotNewsApp && (packageName != null) && packageName.contains("news")) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 8, 4, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotNewsApp = true;
                }
                else if (!gotOneDriveApp && (knownApp == App.KNOWN_APP_MICROSOFT_ONEDRIVE)) {
                    ShortcutTile tile = new ShortcutTile(app, 0, 10, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotOneDriveApp = true;
                }
                else if (!gotMapsApp && (knownApp == App.KNOWN_APP_GOOGLE_MAPS)) {
                    ShortcutTile tile = new ShortcutTile(app, 2, 10, 2, 2);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotMapsApp = true;
                }
                else if (!gotWordApp && (knownApp == App.KNOWN_APP_MICROSOFT_WORD)) {
                    ShortcutTile tile = new ShortcutTile(app, 4, 10, 1, 1);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotWordApp = true;
                }
                else if (!gotOneNoteApp && (knownApp == App.KNOWN_APP_MICROSOFT_ONENOTE)) {
                    ShortcutTile tile = new ShortcutTile(app, 5, 10, 1, 1);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotOneNoteApp = true;
                }
                else if (!gotPowerpointApp && (knownApp == App.KNOWN_APP_MICROSOFT_POWERPOINT)) {
                    ShortcutTile tile = new ShortcutTile(app, 4, 11, 1, 1);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotPowerpointApp = true;
                }
                else if (!gotExcelApp && (knownApp == App.KNOWN_APP_MICROSOFT_EXCEL)) {
                    ShortcutTile tile = new ShortcutTile(app, 5, 11, 1, 1);
                    tile.loadDetails(context, packageManager, prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true),
                            prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true),
                            prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));
                    tiles.add(tile);
                    gotExcelApp = true;
                }
            }

            // The settings tile is added even when no app slot was filled.
            ShortcutTile prefsTile = getPrefsTile(context);
            tiles.add(prefsTile);
        }
        catch (Exception e) {
            e.printStackTrace();
            tiles = new ArrayList<Tile>();
        }

        return tiles;
    }

    /**
     * A shortcut that opens the Preferences activity. Context.getDrawable exists from API 21;
     * older devices use the Resources call instead.
     */
    public static ShortcutTile getPrefsTile(Context context) {
        ShortcutTile prefsTile = new ShortcutTile(new Intent(context, Preferences.class), context.getString(R.string.title_activity_preferences_short), 0, 12, 2, 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            prefsTile.setIcon(context.getDrawable(R.drawable.ic_prefs_white_36dp));
        else
            prefsTile.setIcon(context.getResources().getDrawable(R.drawable.ic_prefs_white_36dp));

        return prefsTile;
    }

    /**
     * Records orientation and screen size from the Start activity, or keeps zero size and portrait
     * under other hosts. It reads the column count from preferences and pushes the values into the
     * adapter. The cell size is recomputed only when the column count differs from the stored one,
     * so a change of screen size alone keeps the old size.
     */
    public void initSizes() {
        boolean landscape = false;
        Point screenSize = new Point();

        if (getActivity() instanceof Start) {
            landscape = ((Start) getActivity()).isLandscape();
            screenSize = ((Start) getActivity()).getScreenSize(false);
        }

        if ((mLandscape == null) || !mLandscape.equals(landscape) || (mScreenSize == null) || !mScreenSize.equals(screenSize)) {
            mLandscape = landscape;
            mScreenSize = screenSize;
        }

        int numTileColumns = getNumTileColumns(getContext());

        if (mNumTileColumns != numTileColumns) {
            mNumTileColumns = numTileColumns;

            mSingleTileSize = 0;

            if (mLandscape) {
                // Cell size is the usable width divided by the columns, using the screen height in
                // landscape. For example, 1080 px with 20 px margins over 8 columns gives (1080 -
                // 40) / 8 = 130.
                mSingleTileSize = Math.round((mScreenSize.y - getResources().getDimension(R.dimen.tile_horizontal_margin) * 2) / getNumTileColumns());
            }
            else {
                mSingleTileSize = Math.round((mScreenSize.x - getResources().getDimension(R.dimen.tile_horizontal_margin) * 2) / getNumTileColumns());
            }
        }

        // The adapter may have been built with zero sizes in onCreate; this brings it up to date
        // and redraws.
        if (mAdapter != null) {
            mAdapter.setNumTileColumns(getNumTileColumns());
            mAdapter.setSingleTileSize(getSingleTileSize());
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The preference stores half the column count, and callers get the doubled value. With no
     * stored value the default is twice the resource integer plus 2 when "show_more_tiles" is on
     * (its default). For example, a resource value of 3 gives 8 columns and stores 4; the next
     * call reads 4 and returns 8.
     */
    public static int getNumTileColumns(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        int numTileColumns = prefs.getInt("num_tile_columns", 0);
        if (numTileColumns == 0) {
            boolean showMoreTiles = prefs.getBoolean("show_more_tiles", true);

            numTileColumns = context.getResources().getInteger(R.integer.num_tile_columns) * 2;
            if (showMoreTiles) { numTileColumns += 2; }

            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("num_tile_columns", numTileColumns / 2);
            prefsEditor.apply();
        }
        else {
            numTileColumns *= 2;
        }

        return numTileColumns;
    }

    /**
     * Zero until initSizes has run.
     */
    public int getSingleTileSize() {
        return mSingleTileSize;
    }

    public int getNumTileColumns() {
        return mNumTileColumns;
    }

    public void setOriginalTilePositions() {
        if (mAdapter != null) {
            mAdapter.setOriginalTilePositions();
        }
    }

    public boolean resetTilePositions(Tile draggingTile) {
        return ((mAdapter != null) && mAdapter.resetTilePositions(draggingTile));
    }

    /**
     * Asks the adapter which tile lies under the finger and marks it on the grid. Returns null
     * when there is no view, grid or adapter.
     */
    public Tile setHoveringOverTile(float fingerX, float fingerY) {
        Tile hoveringOverTile = null;
        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);
            if (pinnedTiles != null) {
                hoveringOverTile = (mAdapter != null) ? mAdapter.getHoveringOverTile(fingerX, fingerY) : null;
                pinnedTiles.setDragHoveringOverTile(hoveringOverTile);
            }
        }

        return hoveringOverTile;
    }

    public boolean removeEmptyRows() {
        return ((mAdapter != null) && mAdapter.removeEmptyRows());
    }

    /**
     * A tile inside a folder is made room for in its folder's adapter; top-level tiles use the
     * main adapter.
     */
    public boolean makeSpaceInTiles(Tile tile) {
        TilesGridAdapter adapter = mAdapter;

        if (tile.isInFolder()) {
            adapter = tile.getParentFolder().getAdapter();
        }

        return ((adapter != null) && adapter.makeSpaceInTiles(tile));
    }

    /**
     * Converts a pixel size to cell spans by rounding. A width wider than the column count gives a
     * span of 0, and the height span is capped at the column count. For example, 250 x 420 px with
     * 100 px cells gives {3, 4}.
     */
    public int[] rectToCell(float width, float height) {
        int spanX = Math.round(width / mSingleTileSize);
        int spanY = Math.round(height / mSingleTileSize);

        if (spanX > getNumTileColumns()) {
            spanX = 0;
        }
        if (spanY > getNumTileColumns()) {
            spanY = getNumTileColumns();
        }

        return new int[] { spanX, spanY };
    }

    public LauncherAppWidgetHost getAppWidgetHost() {
        return (getActivity() instanceof StartScreenListener) ? ((StartScreenListener) getActivity()).getAppWidgetHost() : null;
    }

    /**
     * Gives the bottom spacer the host's edit button height as bottom padding while in edit mode
     * in portrait, and zero otherwise. The change animates over 100 ms when asked. Nothing happens
     * when the padding already matches or when the host gives no height.
     */
    public void updatePinnedTilesPadding(boolean animate) {
        Integer editModeButtonsHeight = null;
        if (getActivity() instanceof StartScreenListener) {
            editModeButtonsHeight = ((StartScreenListener) getActivity()).getEditModeButtonsHeight();
        }

        if ((getView() != null) && (editModeButtonsHeight != null)) {
            final RelativeLayout pinnedTilesSpaceBottom = (RelativeLayout) getView().findViewById(R.id.pinnedTilesSpaceBottom);

            // Unboxes mLandscape, so initSizes must have run before this is called.
            if (isEditMode(true) && !mLandscape) {
                if (pinnedTilesSpaceBottom.getPaddingBottom() != editModeButtonsHeight) {
                    if (animate) {
                        ValueAnimator anim = ValueAnimator.ofInt(pinnedTilesSpaceBottom.getPaddingBottom(), editModeButtonsHeight);
                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                int padding = (Integer) valueAnimator.getAnimatedValue();
                                pinnedTilesSpaceBottom.setPadding(0, 0, 0, padding);
                            }
                        });
                        anim.setDuration(100);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.start();
                    }
                    else {
                        pinnedTilesSpaceBottom.setPadding(0, 0, 0, editModeButtonsHeight);
                    }
                }
            }
            else if (pinnedTilesSpaceBottom.getPaddingBottom() != 0) {
                if (animate) {
                    ValueAnimator anim = ValueAnimator.ofInt(pinnedTilesSpaceBottom.getPaddingBottom(), 0);
                    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            int padding = (Integer) valueAnimator.getAnimatedValue();
                            pinnedTilesSpaceBottom.setPadding(0, 0, 0, padding);
                        }
                    });
                    anim.setDuration(100);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
                else {
                    pinnedTilesSpaceBottom.setPadding(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Passes ignoreLocked false to the host.
     */
    public boolean isEditMode() {
        return isEditMode(false);
    }

    /**
     * False under any host that does not implement StartScreenListener.
     */
    public boolean isEditMode(boolean ignoreLocked) {
        return (getActivity() instanceof StartScreenListener) && ((StartScreenListener) getActivity()).isEditMode(ignoreLocked);
    }

    public Tile getDraggingTile() {
        return (getActivity() instanceof StartScreenListener) ? ((StartScreenListener) getActivity()).getDraggingTile() : null;
    }

    public Tile getSelectedEditModeTile() {
        return (getActivity() instanceof StartScreenListener) ? ((StartScreenListener) getActivity()).getSelectedEditModeTile() : null;
    }

    public void selectEditModeTile(View view, Tile tile) {
        if (getActivity() instanceof StartScreenListener) {
            ((StartScreenListener) getActivity()).selectEditModeTile(view, tile);
        }
    }

    public void startEditMode() {
        startEditMode(null, null);
    }

    public void startEditMode(View selectedView, Tile selectedTile) {
        startEditMode(selectedView, selectedTile, true);
    }

    /**
     * Only asks the host; the host then calls back into startedEditMode to change the grid.
     */
    public void startEditMode(View selectedView, Tile selectedTile, boolean animate) {
        if (getActivity() instanceof StartScreenListener) {
            ((StartScreenListener) getActivity()).startEditMode(selectedView, selectedTile, animate);
        }
    }

    /**
     * Called by the host after its selection changes. If the host is in edit mode the grid selects
     * the tile, or first enters edit mode when it has not yet; otherwise the grid leaves edit
     * mode. The last argument is false only for the "tile_wallpaper" background style.
     */
    public void selectedEditModeTile(Tile selectedTile) {
        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);

            if (pinnedTiles != null) {
                if (isEditMode()) {
                    if (pinnedTiles.isEditMode()) {
                        pinnedTiles.selectEditModeTile(selectedTile);
                    }
                    else {
                        pinnedTiles.startEditMode(selectedTile, true, !PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("background_style", "wallpaper").equals("tile_wallpaper"));
                    }
                }
                else {
                    pinnedTiles.endEditMode();
                }
            }
        }
    }

    /**
     * Called by the host once edit mode has begun. The bottom padding changes first so the edit
     * buttons do not cover the last tiles, then the grid enters edit mode.
     */
    public void startedEditMode(Tile selectedTile, boolean animate) {
        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);

            if (pinnedTiles != null) {
                updatePinnedTilesPadding(animate);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                if (isEditMode()) {
                    pinnedTiles.startEditMode(selectedTile, animate, !prefs.getString("background_style", "wallpaper").equals("tile_wallpaper"));
                }
            }
        }
    }

    /**
     * Asks the host to end edit mode; endedEditMode is the callback the host uses to update this
     * screen afterwards.
     */
    public void endEditMode() {
        if (getActivity() instanceof StartScreenListener) {
            ((StartScreenListener) getActivity()).endEditMode();
        }
    }

    /**
     * Called by the host after edit mode ends: removes the button padding with animation and takes
     * the grid out of edit mode.
     */
    public void endedEditMode() {
        if (getView() != null) {
            TilesGridView pinnedTiles = (TilesGridView) getView().findViewById(R.id.pinnedTiles);

            if (pinnedTiles != null) {
                updatePinnedTilesPadding(true);
                pinnedTiles.endEditMode();
            }
        }
    }

    /**
     * Passes the view straight to the host, which holds the pending drag view.
     */
    public void setPendingDragView(View pendingDragView) {
        if (getActivity() instanceof StartScreenListener) {
            ((StartScreenListener) getActivity()).setPendingDragView(pendingDragView);
        }
    }
}
