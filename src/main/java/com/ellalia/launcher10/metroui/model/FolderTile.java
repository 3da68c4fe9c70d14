/*
 * Models a start-screen folder tile that holds an ordered list of child tiles, draws them as a
 * small thumbnail grid, and switches between a collapsed and an expanded look. Most per-tile work
 * (loading details, live-tile pausing, badges, app updates, saving) is passed on to each child in
 * list order, and lookups and unpinning recurse into nested folders. Expanding goes through the
 * StartScreen, which first collapses any other open folder and then re-lays out and scrolls to
 * this tile. updateView compares the current expanded flag with the state it last drew, and
 * animates only when the two differ. Saving writes this tile, then its children under its id, then
 * deletes database rows for children no longer in the list.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.adapter.TilesGridAdapter;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FolderTile extends Tile {
	/**
	 * Folder title; updateView shows it only on tiles at least 2x2, and getContentValues stores it
	 * in the "label" column.
	 */
	private String mLabel;
	/**
	 * Child tiles in display order. loadDetails, unpinTile, compileTileIds and save hold its lock
	 * while they walk it. The third constructor stores the caller's list itself rather than a
	 * copy.
	 */
	private final ArrayList<Tile> mTiles;
	/**
	 * Stays null until createAdapter is called; while it is null, addTile and removeTile edit
	 * mTiles directly.
	 */
	private TilesGridAdapter mAdapter;
	/**
	 * Written to and read from the Parcel, so an open folder stays open after unparcelling.
	 */
	private boolean mExpanded = false;
	/**
	 * The expanded state that updateView last drew. A difference from mExpanded is what starts the
	 * expand or collapse animation.
	 */
	private boolean mLastDisplayExpanded = false;
	/**
	 * Together with mCollapsing, only set and read through the accessors below; this class never
	 * changes them itself.
	 */
	private boolean mExpanding = false;
	private boolean mCollapsing = false;

    //region Cons
    protected FolderTile(Parcel in) {
		// Reads must follow the order used in writeToParcel: superclass fields, then the child
		// list, then the label, then the expanded flag as 1 or 0.
		super(in);
		mTiles = new ArrayList<>();
        //noinspection unchecked
        in.readList(mTiles, Tile.class.getClassLoader());
		mLabel = (String) in.readValue(String.class.getClassLoader());
		mExpanded = in.readInt() == 1;
		
		// Every unparcelled child is pointed back at this folder instance as its parent.
		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			tile.setParentFolder(this);
		}
	}

	public FolderTile(Tile tile, boolean keepOriginalSize) {
		// Wraps a single existing tile in a new folder at that tile's position. Unless
		// keepOriginalSize is set, the folder is snapped to allowed sizes: width becomes 4 when
		// auto-width or at least 4, otherwise 2 or 1. Height becomes 2 or 1. For example, a fixed
		// 3x3 tile becomes 2x2, and a fixed 6x1 tile becomes 4x1. This constructor does not set
		// the wrapped tile's parent folder.
		super(tile.getX(), tile.getY(), tile.getWidth(), tile.getHeight());
		
		if(!keepOriginalSize) {
			if(!isAutoWidth() && getWidth() < 4) {
				if(getWidth() >= 2) {
					setWidth(2);
				}
				else {
					setWidth(1);
				}
			}
			else {
				setWidth(4);
			}

			if(getHeight() >= 2) {
				setHeight(2);
			}
			else {
				setHeight(1);
			}
		}
		
		mTiles = new ArrayList<>();
		mTiles.add(tile);
	}

    /**
     * Adopts the given list as the folder's contents and makes this folder the parent of each
     * entry.
     */
    public FolderTile(ArrayList<Tile> tiles, String label, int x, int y, int width, int height) {
		super(x, y, width, height);
		
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			tile.setParentFolder(this);
		}
		
		mTiles = tiles;
		mLabel = label;
	}
    //endregion

    //region Methods overriding parcelable
    @Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(mTiles);
		dest.writeValue(mLabel);
		dest.writeInt(mExpanded ? 1 : 0);
	}
    //endregion

    //region Public Methods
    @NonNull
	@Override
	public String getTileType() {
		return "Folder";
	}

	/**
	 * Returns a one-entry map with the key "expanded" pointing at this folder, for use as a view
	 * tag.
	 */
	public HashMap<String, FolderTile> getExpandedViewTag() {
		HashMap<String, FolderTile> expandedTile = new HashMap<>();
		expandedTile.put("expanded", this);
		return expandedTile;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public List<Tile> getTiles() {
		return mTiles;
	}

	public TilesGridAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * The adapter is built over mTiles and replaces any previous adapter, so add and remove calls
	 * go through it from then on.
	 */
	public TilesGridAdapter createAdapter(StartScreen startScreen, int numColumns, int singleTileSize) {
		this.mAdapter = new TilesGridAdapter(startScreen, mTiles, numColumns, singleTileSize);
		return mAdapter;
	}

	/**
	 * A null tile is ignored. The parent link is set before the tile is added, whichever path the
	 * add takes.
	 */
	public void addTile(Tile tile) {
		if(tile != null) {
			tile.setParentFolder(this);
			
			if(mAdapter != null) {
				mAdapter.add(tile);
			}
			else {
				mTiles.add(tile);
			}
		}
	}

	/**
	 * Clears the parent link, then removes the tile through the adapter if there is one, or from
	 * the list otherwise. A null tile is ignored.
	 */
	public void removeTile(Tile tile) {
		if(tile != null) {
			tile.setParentFolder(null);

			if(mAdapter != null) {
				mAdapter.remove(tile);
			}
			else {
				mTiles.remove(tile);
			}
		}
	}

	/**
	 * A direct child is removed through the adapter's unpin, or from the list when there is no
	 * adapter. If the tile is not a direct child, every nested folder is searched recursively. Any
	 * nested folder left with no children is unpinned too. The parent link is cleared even when
	 * the tile is not found anywhere.
	 */
	public void unpinTile(Tile tile) {
		if(tile != null) {
			tile.setParentFolder(null);

			if(mTiles.contains(tile)) {
				if(mAdapter != null) {
					mAdapter.unpin(tile);
				}
				else {
					mTiles.remove(tile);
				}
			}
			else {
				synchronized (mTiles) {
					for (int i = 0; i < mTiles.size(); i++) {
						Tile checkTile = mTiles.get(i);
						if(checkTile instanceof FolderTile) {
							((FolderTile) checkTile).unpinTile(tile);

							if(((FolderTile) checkTile).getTiles().size() <= 0) {
								if(mAdapter != null) {
									mAdapter.unpin(checkTile);
								}
								else {
									mTiles.remove(checkTile);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Depth-first search for a ShortcutTile that launches an app matching the given one. A nested
	 * folder is replaced by its own search result, which may be null, before the check. The first
	 * match in list order is returned; with no match or a null app, the result is null.
	 */
	public Tile getPinnedApp(App app) {
		if(app != null) {
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = mTiles.get(i);
				if(tile instanceof FolderTile) {
					tile = ((FolderTile) tile).getPinnedApp(app);
				}
				if(tile instanceof ShortcutTile && ((ShortcutTile)tile).isAppLauncher() && app.isMatchingApp(((ShortcutTile)tile).getApp())) {
					return tile;
				}
			}
		}
		return null;
	}

	@Override
	public void setOriginalTilePosition() {
		super.setOriginalTilePosition();

		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			tile.setOriginalTilePosition();
		}
	}

	public boolean isExpanding() {
		return mExpanding;
	}

	public void setExpanding(boolean expanding) {
		this.mExpanding = expanding;
	}

	public boolean isCollapsing() {
		return mCollapsing;
	}

	public void setCollapsing(boolean collapsing) {
		this.mCollapsing = collapsing;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/**
	 * Only sets the flag; no adapter refresh or scroll happens here, unlike expand().
	 */
	public void setExpanded() {
		this.mExpanded = true;
	}
	//endregion

	//region Expand/collapse
	public void expand(final StartScreen startScreen) {
		// Does nothing if the folder is already expanded. If any folder is open, this expansion
		// runs in the callback passed to collapseFolders, so only one folder is expanded at a
		// time.
		if(!mExpanded) {
			if(startScreen.hasExpandedFolders()) {
				startScreen.collapseFolders(new Runnable() {
					@Override
					public void run() {
						doExpand(startScreen);
					}
				});
			}
			else {
                doExpand(startScreen);
			}
		}
	}

	private void doExpand(final StartScreen startScreen) {
		// The flag must be set before the start-screen adapter is re-measured and refreshed, so
		// that the refreshed views see the expanded state.
		mExpanded = true;
		startScreen.getAdapter().setDoMeasure();
		startScreen.getAdapter().notifyDataSetChanged();

		if(startScreen.getView() != null) {
			final ScrollView pinnedTilesScrollView = (ScrollView) startScreen.getView().findViewById(R.id.pinnedTilesScrollView);
			if(pinnedTilesScrollView != null) {
				// The scroll waits for the next layout pass so that the tile position reflects the
				// expanded grid. The listener removes itself so that it runs only once.
				pinnedTilesScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						pinnedTilesScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						// Turns the folder's grid rect into the on-screen position used by the
						// start screen, including edit mode spacing, then scrolls vertically to
						// its top.
						Rect tileRect = getRect(startScreen.getNumTileColumns());
						TilesGridView.getActualTilePosition(tileRect, startScreen.getSingleTileSize(), startScreen.getNumTileColumns(), startScreen.isEditMode(), false, 0.8F, startScreen.getActivity().getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));

						pinnedTilesScrollView.smoothScrollTo(0, tileRect.top);
					}
				});
			}
		}
	}

	public void collapse(StartScreen startScreen) {
		// Collapsing only clears the flag and refreshes the adapter; unlike expanding, it does no
		// re-measure and no scroll.
		if(mExpanded) {
			mExpanded = false;
			startScreen.getAdapter().notifyDataSetChanged();
		}
	}
	//endregion

	@Override
	public boolean hasLoadedDetails() {
		// Always true, because a folder's own details are the combined details of its children,
		// loaded in loadDetails.
		return true;
	}

	@Override
	public void loadDetails(Context context, PackageManager pm, boolean overrideIconColors, boolean coloredTiles, boolean coloredTilesFromSystem, boolean overrideColorFromSystem, boolean useAppColor, boolean useIconColor) {
		// Passes every colour option through unchanged to each child, while holding the list lock.
		synchronized (mTiles) {
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = mTiles.get(i);
				tile.loadDetails(context, pm, overrideIconColors, coloredTiles, coloredTilesFromSystem, overrideColorFromSystem, useAppColor, useIconColor);
			}
		}
	}

	@Override
	public void updateView(final StartScreen startScreen, final int singleTileSize, final View view, String backgroundStyle, final boolean enableTransparentTiles, int defaultTileColor, int tileTransparency, boolean coloredBgOverrideIconColors, boolean coloredBgColoredTiles, boolean coloredBgColoredTilesFromSystem, boolean coloredBgOverrideColorFromSystem, final boolean coloredBgUseAppColor, boolean coloredBgUseIconColor, boolean widgetsBackground) {
		super.updateView(startScreen, singleTileSize, view, backgroundStyle, enableTransparentTiles, defaultTileColor, tileTransparency, coloredBgOverrideIconColors, coloredBgColoredTiles, coloredBgColoredTilesFromSystem, coloredBgOverrideColorFromSystem, coloredBgUseAppColor, coloredBgUseIconColor, widgetsBackground);

		// These preferences supply the colour options for thumbnails that are reloaded below, and
		// the "folders_anim" switch.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(startScreen.getActivity());

        final RelativeLayout tileInfo = (RelativeLayout) view.findViewById(R.id.tileInfo);
		if(tileInfo != null) {
			tileInfo.bringToFront();
		}

        final RelativeLayout folderTiles = (RelativeLayout) view.findViewById(R.id.folderTiles);
		final TextView labelTextView = (TextView) view.findViewById(R.id.label);
		final ImageView iconImageView = (ImageView) view.findViewById(R.id.icon);
		final ImageView iconSmallImageView = (ImageView) view.findViewById(R.id.iconSmall);

		// The foreground colour sets the label colour and picks the black or white collapse icon.
		// Any colour other than pure black gets the white icon.
		final int tileForegroundColor = getForegroundColor(startScreen.getActivity(), defaultTileColor, enableTransparentTiles, tileTransparency, widgetsBackground, backgroundStyle);

		if(labelTextView != null) {
			labelTextView.setText(getLabel());
			labelTextView.setTextColor(tileForegroundColor);
			
			// On 1xN or Nx1 folders the label is hidden, leaving the space to the thumbnails.
			if(getWidth() >= 2 && getHeight() >= 2) {
				labelTextView.setVisibility(View.VISIBLE);
			}
			else {
				labelTextView.setVisibility(View.GONE);
			}
		}

		if(iconSmallImageView != null) {
			iconSmallImageView.setVisibility(View.GONE);
		}

		if(iconImageView != null) {
			ViewGroup.LayoutParams lp = iconImageView.getLayoutParams();

			// The icon takes a smaller share of larger tiles. With singleTileSize 100, a 2x2
			// folder gets an icon of round(2*100*0.42) = 84 px per side, while a 1x1 folder gets
			// round(100*0.63) = 63 px. The icon starts out hidden; the expanded-state logic
			// further down decides whether it is shown.
			if(getWidth() >= 2 && getHeight() >= 2) {
				lp.width = (int) Math.round(getWidth() * singleTileSize * 0.42d);
				lp.height = (int) Math.round(getHeight() * singleTileSize * 0.42d);
			}
			else {
				lp.width = (int) Math.round(getWidth() * singleTileSize * 0.63d);
				lp.height = (int) Math.round(getHeight() * singleTileSize * 0.63d);
			}
			iconImageView.setLayoutParams(lp);
			if(tileForegroundColor == Color.BLACK) {
				iconImageView.setImageResource(R.drawable.ic_folder_collapse_black_48dp);
			}
			else {
				iconImageView.setImageResource(R.drawable.ic_folder_collapse_white_48dp);
			}
			iconImageView.setVisibility(View.GONE);
		}

		if(folderTiles != null) {
			// Thumbnail grid maths. For example, with a 2-wide folder and singleTileSize 150,
			// maxWidth is 300 and the divisor is 150*2/3 = 100, so tilesPerRow is 3. With an 8 px
			// margin, availWidth is 300 - 16 = 284, giving idealTileSize = floor(284/3) = 94 px.
			Rect rect = getRect(startScreen.getNumTileColumns());

			int tileSize = singleTileSize;
			int maxWidth = rect.width() * singleTileSize;

			float availWidth = maxWidth - (startScreen.getActivity().getResources().getDimension(R.dimen.tile_horizontal_margin) * 2);
			int tilesPerRow = Math.round(maxWidth / (singleTileSize * 2 / 3));

			// At least two thumbnails go in each row, even on a 1-wide folder.
			if (tilesPerRow < 2) {
				tilesPerRow = 2;
			}

			int idealTileSize = (int) Math.floor(availWidth / tilesPerRow);
			int nbTilesProcessed = 0;
			
			// Walks as far as the longer of the child list and the existing thumbnail views. Views
			// beyond the list are removed, and i-- keeps the index in place because the next view
			// moves down into it.
			for (int i = 0; i < mTiles.size() || i < folderTiles.getChildCount(); i++) {
				View tileView = folderTiles.getChildAt(i);

				if(mTiles.size() > i) {
					// The thumbnail size, position and flag are set on the result of clone(). A
					// null result leaves this slot empty and does not move the grid position
					// forward.
					Tile tile = mTiles.get(i).clone();
					if(tile != null) {
						// nbTilesProcessed / tilesPerRow is integer division, so the row is
						// already rounded down. For example, the 5th thumbnail (count 4) with 3
						// per row goes to row 1, column 1.
						int tileY = (int) Math.ceil(nbTilesProcessed / tilesPerRow);
						int tileX = (nbTilesProcessed % tilesPerRow);
						
						boolean newTile = false;
						// An existing view is reused as is only when its Long tag equals the tile
						// id and it already measures idealTileSize on both sides. A missing view,
						// a missing or mismatched tag, or a size change marks the thumbnail as
						// new, so it is redrawn.
						if(tileView == null
								|| tileView.getTag() == null
								|| !(tileView.getTag() instanceof Long)
								|| tile.getId() == null
								|| !tile.getId().equals(tileView.getTag())) {
							tileSize = idealTileSize;
							newTile = true;
						}
						else if(tileView.getWidth() == idealTileSize
								&& tileView.getHeight() == idealTileSize) {
							tileSize = idealTileSize;
							newTile = false;
						}
						else {
							tileSize = idealTileSize;
							newTile = true;
						}

						tile.setFolderThumbnail(true);
						tile.setWidth(1);
						tile.setHeight(1);
						tile.setX(tileX);
						tile.setY(tileY);
						
						if(tileView == null) {
							// A fresh thumbnail view has its padding and margins removed so
							// thumbnails touch. It is then placed by margins at column*size and
							// row*size.
							tileView = startScreen.getActivity().getLayoutInflater().inflate(R.layout.tile, null);
							
							RelativeLayout tileScale = (RelativeLayout) tileView.findViewById(R.id.tileScale);
							tileScale.setPadding(0, 0, 0, 0);
							
							RelativeLayout tileRelativeLayout = (RelativeLayout) tileView.findViewById(R.id.tile);
							RelativeLayout.LayoutParams tileLayout = (RelativeLayout.LayoutParams) tileRelativeLayout.getLayoutParams();
							tileLayout.topMargin = 0;
							tileLayout.rightMargin = 0;
							tileLayout.bottomMargin = 0;
							tileLayout.leftMargin = 0;
							
							RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tileSize, tileSize);
							layoutParams.leftMargin = tileX * tileSize;
							layoutParams.topMargin = tileY * tileSize;

							folderTiles.addView(tileView, layoutParams);
						}
						else {
							// A reused view is moved and resized by editing its existing layout
							// params to the same grid position.
							RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tileView.getLayoutParams();
							layoutParams.width = tileSize;
							layoutParams.height = tileSize;
							layoutParams.leftMargin = tileX * tileSize;
							layoutParams.topMargin = tileY * tileSize;
						}

						// The tile id is kept as the view tag so that the next updateView can
						// match this view to its tile.
						tileView.setTag(tile.getId());

						// Only new or resized thumbnails reload details and redraw, using the
						// saved preferences with their defaults, full opacity (100) and no widget
						// background. Badge, unpin and resize buttons and the touch overlay are
						// then removed from the thumbnail view.
						if(newTile) {
							tile.loadDetails(startScreen.getActivity(), startScreen.getActivity().getPackageManager(), prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true), prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true), prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true));

							tile.updateView(startScreen, tileSize, tileView, backgroundStyle, enableTransparentTiles, defaultTileColor, 100, coloredBgOverrideIconColors, coloredBgColoredTiles, coloredBgColoredTilesFromSystem, coloredBgOverrideColorFromSystem, coloredBgUseAppColor, coloredBgUseIconColor, false);
							
							TextView badgeCountTextView = (TextView) tileView.findViewById(R.id.badgeCount);
							if(badgeCountTextView != null) {
								((ViewGroup) badgeCountTextView.getParent()).removeView(badgeCountTextView);
							}
							
							ImageButton deleteTileButton = (ImageButton) tileView.findViewById(R.id.unpinTileButton);
							ImageButton resizeTileButton = (ImageButton) tileView.findViewById(R.id.resizeTileButton);
							RelativeLayout tileTouch = (RelativeLayout) tileView.findViewById(R.id.tileTouch);

							if(deleteTileButton != null) {
								((ViewGroup) deleteTileButton.getParent()).removeView(deleteTileButton);
							}
							if(resizeTileButton != null) {
								((ViewGroup) resizeTileButton.getParent()).removeView(resizeTileButton);
							}
							if(tileTouch != null) {
								((ViewGroup) tileTouch.getParent()).removeView(tileTouch);
							}
						}

						// Counts only tiles that were placed, so a null clone leaves no gap in the
						// grid.
						nbTilesProcessed++;
					}
				}
				else if(folderTiles.getChildCount() > i) {
					folderTiles.removeView(tileView);
					i--;
				}
			}
			
			folderTiles.setVisibility(View.VISIBLE);
		}

		// Animation runs only on the first redraw after the expanded state changed. Later redraws
		// go to the plain visibility branch at the end.
		if(isExpanded() != mLastDisplayExpanded) {
			if(isExpanded()) {
				// Expanding animation: the collapse icon slides down from one folder height above
				// over 450 ms (600 minus 25 %). The label fades out while sliding down one tile
				// and is then hidden. The thumbnails fade out while sliding down the full folder
				// height over 300 ms and are then hidden.
				if (prefs.getBoolean("folders_anim", true)) {
					if(iconImageView != null) {
						iconImageView.setVisibility(View.VISIBLE);
						TranslateAnimation iconExpandDown = new TranslateAnimation(0.0f, 0.0f, -(getHeight() * singleTileSize), 0.0f);
						iconExpandDown.setInterpolator(new AccelerateDecelerateInterpolator());
						iconExpandDown.setDuration(Math.round(EXPAND_ANIM_DURATION - (EXPAND_ANIM_DURATION * 0.25d)));
						iconExpandDown.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
	
							}
	
							@Override
							public void onAnimationEnd(Animation animation) {
								iconImageView.setVisibility(View.VISIBLE);
							}
	
							@Override
							public void onAnimationRepeat(Animation animation) {
	
							}
						});
						// Clears any leftover property translation so that the slide starts from
						// the icon's resting place.
						iconImageView.setTranslationY(0f);
						iconImageView.startAnimation(iconExpandDown);
					}

					if(labelTextView != null) {
						// The label is animated only on tiles at least two rows high, because only
						// there can it be visible.
						if(getHeight() >= 2) {
							labelTextView.setVisibility(View.VISIBLE);
							AnimationSet labelExpandAnimSet = new AnimationSet(true);
							labelExpandAnimSet.setInterpolator(new AccelerateInterpolator());
							AlphaAnimation labelSlideOut = new AlphaAnimation(1.0f, 0.0f);
							labelSlideOut.setDuration(Math.round(EXPAND_ANIM_DURATION - (EXPAND_ANIM_DURATION * 0.25d)));
							labelExpandAnimSet.addAnimation(labelSlideOut);
							TranslateAnimation labelTranslationYAmim = new TranslateAnimation(0.0f, 0.0f, 0.0f, singleTileSize);
							labelTranslationYAmim.setDuration(Math.round(EXPAND_ANIM_DURATION - (EXPAND_ANIM_DURATION * 0.25d)));
							labelExpandAnimSet.addAnimation(labelTranslationYAmim);
							labelExpandAnimSet.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									labelTextView.setVisibility(View.GONE);
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});
							labelTextView.startAnimation(labelExpandAnimSet);
						}
					}

					if(folderTiles != null) {
						folderTiles.setVisibility(View.VISIBLE);
						AnimationSet foldersanim = new AnimationSet(true);
						foldersanim.setInterpolator(new AccelerateInterpolator());
						AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
						alpha.setDuration(Math.round(EXPAND_ANIM_DURATION / 2));
						foldersanim.addAnimation(alpha);
						TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight() * singleTileSize);
						translation.setDuration(Math.round(EXPAND_ANIM_DURATION / 2));
						foldersanim.addAnimation(translation);
						foldersanim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								folderTiles.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						folderTiles.startAnimation(foldersanim);
					}
				}
				else {
					// With animations turned off, the view jumps straight to the expanded end
					// state: the icon is shown, and the thumbnails and label are hidden.
					if(folderTiles != null) {
						folderTiles.setVisibility(View.GONE);
					}
					if(iconImageView != null) {
						iconImageView.setVisibility(View.VISIBLE);
					}
					if(labelTextView != null) {
						labelTextView.setVisibility(View.GONE);
					}
				}
			}
			else {
				// Collapsing animation, all over 400 ms: the icon slides up by the folder height
				// and is then hidden. The label and thumbnails fade in while sliding up from below
				// into place.
				if (prefs.getBoolean("folders_anim", true)) {
					if(iconImageView != null) {
						iconImageView.setVisibility(View.VISIBLE);
						TranslateAnimation iconCollapseUp = new TranslateAnimation(0.0f, 0.0f, 0.0f, -(getHeight() * singleTileSize));
						iconCollapseUp.setInterpolator(new AccelerateDecelerateInterpolator());
						iconCollapseUp.setDuration(COLLAPSE_ANIM_DURATION);
						iconCollapseUp.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								iconImageView.setVisibility(View.GONE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						iconImageView.startAnimation(iconCollapseUp);
					}

					if(labelTextView != null) {
						if(getHeight() >= 2) {
							labelTextView.setVisibility(View.VISIBLE);
							AnimationSet labelCollapseAnimSet = new AnimationSet(true);
							labelCollapseAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
							AlphaAnimation labelSlideIn = new AlphaAnimation(0.0f, 1.0f);
							labelSlideIn.setDuration(COLLAPSE_ANIM_DURATION);
							labelCollapseAnimSet.addAnimation(labelSlideIn);
							TranslateAnimation labelTranslationYAmim = new TranslateAnimation(0.0f, 0.0f, singleTileSize, 0.0f);
							labelTranslationYAmim.setDuration(COLLAPSE_ANIM_DURATION);
							labelCollapseAnimSet.addAnimation(labelTranslationYAmim);
							labelCollapseAnimSet.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {

								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// When the animation ends, the label ends up visible only if
									// the folder is at least two rows high.
									if (getHeight() < 2) {
										labelTextView.setVisibility(View.GONE);
									}
									else {
										labelTextView.setVisibility(View.VISIBLE);
									}
								}

								@Override
								public void onAnimationRepeat(Animation animation) {

								}
							});
							labelTextView.startAnimation(labelCollapseAnimSet);
						}
					}

					if(folderTiles != null) {
						folderTiles.setVisibility(View.VISIBLE);
						AnimationSet foldersanim = new AnimationSet(true);
						foldersanim.setInterpolator(new AccelerateDecelerateInterpolator());
						AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
						alpha.setDuration(COLLAPSE_ANIM_DURATION);
						foldersanim.addAnimation(alpha);
						TranslateAnimation translation = new TranslateAnimation(0.0f, 0.0f, getHeight() * singleTileSize, 0.0f);
						translation.setDuration(COLLAPSE_ANIM_DURATION);
						foldersanim.addAnimation(translation);
						foldersanim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								folderTiles.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}
						});
						folderTiles.startAnimation(foldersanim);
					}
				}
				else {
					// With animations turned off, the view jumps straight to the collapsed end
					// state. The label is shown only on folders at least two rows high.
					if(folderTiles != null) {
						folderTiles.setVisibility(View.VISIBLE);
					}
					if(iconImageView != null) {
						iconImageView.setVisibility(View.GONE);
					}
					if(labelTextView != null) {
						if (getHeight() < 2) {
							labelTextView.setVisibility(View.GONE);
						}
						else {
							labelTextView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
		else {
			// No state change since the last draw: the steady-state visibility is applied with no
			// animation.
			if(isExpanded()) {
				if(folderTiles != null) {
					folderTiles.setVisibility(View.GONE);
				}
				if(iconImageView != null) {
					iconImageView.setVisibility(View.VISIBLE);
				}
				if(labelTextView != null) {
					labelTextView.setVisibility(View.GONE);
				}
			}
			else {
				if(folderTiles != null) {
					folderTiles.setVisibility(View.VISIBLE);
				}
				if(iconImageView != null) {
					iconImageView.setVisibility(View.GONE);
				}
				if(labelTextView != null) {
					if (getHeight() < 2) {
						labelTextView.setVisibility(View.GONE);
					}
					else {
						labelTextView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
		// Recorded after drawing so that repeated updateView calls with the same state do not
		// replay the animation.
		mLastDisplayExpanded = isExpanded();

		// These views are raised within their parents so that they draw above the thumbnail layer
		// that was added or changed above.
		if(iconSmallImageView != null) {
			iconSmallImageView.bringToFront();
		}
		
		if(labelTextView != null) {
			labelTextView.bringToFront();
		}

		View badgeMessageView = view.findViewById(R.id.badgeCount);
		if(badgeMessageView != null) {
			badgeMessageView.bringToFront();
		}
	}

	@Override
	public boolean isAppInstalled(Context context) {
		// The folder counts as installed if any child reports an installed app. An empty folder
		// reports false.
		if(mTiles.size() > 0) {
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = mTiles.get(i);
				if(tile.isAppInstalled(context)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean canUnpin() {
		return false;
	}

	@Override
	public boolean allowedInFolder() {
		return false;
	}

	@Override
	public void onClick(StartScreen startScreen, View view) {
		if(isExpanded()) {
			collapse(startScreen);
		}
		else {
			expand(startScreen);
		}
	}

	@Override
	public ContentValues getContentValues(boolean includeId) {
		// Adds the label to the superclass's column values.
		ContentValues cv = super.getContentValues(includeId);
		cv.put("label", getLabel());
		return cv;
	}

    /**
     * Appends ids depth-first in list order. A nested folder's own id comes before its children's
     * ids, and tiles with a null id are skipped.
     */
    public void compileTileIds(ArrayList<Long> tileIds) {
        synchronized (mTiles) {
            for (int i = 0; i < mTiles.size(); i++) {
                Tile tile = mTiles.get(i);
                if(tile != null) {
                    if (tile.getId() != null) {
                        tileIds.add(tile.getId());
                    }
                    if(tile instanceof FolderTile) {
                        ((FolderTile)tile).compileTileIds(tileIds);
                    }
                }
            }
        }
    }

    @Override
	public void save(Context context, long folderId, int screen) {
		// The superclass save runs first so that this folder has its id before the children are
		// saved under it as their folder_id.
		super.save(context, folderId, screen);

		// Nothing below runs unless the folder has a positive id.
		if(this.getId() != null && this.getId() > 0) {
			synchronized (mTiles) {
				ArrayList<Long> ids = new ArrayList<>();
				for (int i = 0; i < mTiles.size(); i++) {
					Tile tile = mTiles.get(i);
					if(tile != null) {
						tile.save(context, this.getId(), screen);
						if (tile.getId() != null) {
							ids.add(tile.getId());
						}
					}
				}

				DbHelper dbHelper = new DbHelper(context);
				SQLiteDatabase db = dbHelper.getReadableDatabase();
				// After every child is saved, any row in pinned_tiles that still names this folder
				// but whose id is not among the saved children is deleted. This drops rows for
				// tiles that were taken out of the folder.
				db.delete("pinned_tiles", "folder_id = ? AND id NOT IN (" + TextUtils.join(", ", ids) + ")", new String[]{Long.toString(this.getId())});
				db.close();
				dbHelper.close();
			}
		}
	}

	@Override
	public void onDeleted(StartScreen startScreen) {
		// Deletes every pinned_tiles row whose folder_id is this folder's id; rows inside nested
		// folders carry their own folder's id instead.
		DbHelper dbHelper = new DbHelper(startScreen.getActivity());
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		db.delete("pinned_tiles", "folder_id = ?", new String[]{Long.toString(this.getId())});
		db.close();
		dbHelper.close();
	}

	@Override
	public void onAppsUpdated(ArrayList<App> apps) {
		// Passes the updated app list to each child in turn.
		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			tile.onAppsUpdated(apps);
		}
	}

	@Override
	public void setLiveTilesPaused(boolean paused) {
		// Pauses or resumes this tile first, then each child.
		super.setLiveTilesPaused(paused);

		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			tile.setLiveTilesPaused(paused);
		}
	}

	@Override
	public int getBadgeCount() {
		// The folder badge is the sum of the children's badges, and 0 when the folder is empty.
		int result = 0;
		
		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			result += tile.getBadgeCount();
		}
		
		return result;
	}
	
	@Override
	public void checkAddNotificationLiveTiles(Context context, @Nullable List<LiveTile> liveTiles, @Nullable HashMap<String, Integer> badges, boolean clearBadge) {
		// Checks this tile first, then each child, with the same notification data.
		super.checkAddNotificationLiveTiles(context, liveTiles, badges, clearBadge);
		
		for (int i = 0; i < mTiles.size(); i++) {
			Tile tile = mTiles.get(i);
			tile.checkAddNotificationLiveTiles(context, liveTiles, badges, clearBadge);
		}
	}

    /**
     * Durations in milliseconds, as Animation.setDuration expects. The expand steps use 75 % or 50
     * % of EXPAND_ANIM_DURATION, while the collapse steps use COLLAPSE_ANIM_DURATION in full.
     */
    public static final int COLLAPSE_ANIM_DURATION = 400;
    public static final int EXPAND_ANIM_DURATION = 600;
}
