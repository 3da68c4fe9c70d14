/*
 * Keeps a list of tiles laid out on a grid of cells, each tile with an x, y, width and height in
 * cells, and serves one view per tile to the grid. Every change to the list goes through
 * notifyDataSetChanged, which re-sorts the tiles by row and then by column. Pinned tiles are
 * recorded in mNewTiles and unpinned tiles in mOldTiles until the view reports their animation
 * done. Static helpers find the tiles covering cells, find the lowest tile, find and remove empty
 * rows, and place a new tile in the first free slot. During a drag, setOriginalTilePositions
 * records positions, makeSpaceInTiles pushes tiles aside, and resetTilePositions moves them back.
 */
package com.ellalia.launcher10.metroui.adapter;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.listener.TileTouchListener;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TilesGridAdapter extends BaseAdapter {

	/**
	 * Owning screen; it supplies the activity for inflating and preferences, the edit-mode state
	 * and the selected edit-mode tile.
	 */
	private StartScreen mStartScreen;
	/**
	 * The caller's own list, stored by reference and sorted in place; access to it is guarded by
	 * locking on this list.
	 */
	private final ArrayList<Tile> mTiles;
	/**
	 * Tiles pinned but not yet reported as animated; isNewTile reads it and animatedNewTile clears
	 * an entry.
	 */
	private final ArrayList<Tile> mNewTiles = new ArrayList<Tile>();
	/**
	 * Tiles removed by unpin whose removal animation has not yet been reported through
	 * animatedOldTile.
	 */
	private final ArrayList<Tile> mOldTiles = new ArrayList<Tile>();

	private int mNumTileColumns;
	private int mSingleTileSize;
	private boolean mDoMeasure;

	public TilesGridAdapter(StartScreen startScreen, ArrayList<Tile> tiles, int numTileColumns, int singleTileSize) {
		mStartScreen = startScreen;
		mTiles = tiles;
		mNumTileColumns = numTileColumns;
		mSingleTileSize = singleTileSize;
		// Sorting here means getItem follows row-then-column order even before the first
		// notifyDataSetChanged.
		sortTiles();
	}

	public void applyNewTilePosition(Tile newTile) {
		applyNewTilePosition(newTile, getTiles(), getNumTileColumns());
	}

	/**
	 * The search starts on the bottom tile's top row, not below it, so gaps beside it are filled
	 * first. Example with 4 columns: if the bottom tile is 2x2 at (0,2), a new 2x2 tile is blocked
	 * at (0,2) and at (1,2), and is placed at (2,2). With no tiles it goes to (0,0).
	 */
	public static void applyNewTilePosition(Tile newTile, ArrayList<Tile> tiles, int numTileColumns) {
		Tile bottomTile = getBottomTile(tiles);
		int x = 0;
		int y = 0;
		// A width of 0 is kept here; only negative widths become 2.
		if (newTile.getWidth() < 0) {
			newTile.setWidth(2);
		}
		if (newTile.getHeight() <= 0) {
			newTile.setHeight(2);
		}
		if (bottomTile != null) {
			y = bottomTile.getY();
			int tileWidth = newTile.getWidth();
			if (tileWidth == 0) {
				// 0 = max possible width
				tileWidth = numTileColumns;
			}
			while (getTileAt(tiles, x, y, tileWidth, newTile.getHeight(), numTileColumns, null) != null) {
				// The scan can stop on a column where the tile would hang past the right edge,
				// because cells beyond the grid hold no tile; the check below rejects that and
				// moves on to column 0 of the next row.
				for (x = 0; x < numTileColumns; x++) {
					if (getTileAt(tiles, x, y, tileWidth, newTile.getHeight(), numTileColumns, null) == null) {
						break;
					}
				}
				if (x > numTileColumns - tileWidth) {
					x = 0;
					y++;
				}
			}
		}
		newTile.setX(x);
		newTile.setY(y);
	}

	/**
	 * The tile goes into mNewTiles before add, so it is already marked new when add calls
	 * notifyDataSetChanged and the grid asks for views.
	 */
	public void pin(Tile tile) {
		synchronized (mNewTiles) {
			mNewTiles.add(tile);
			add(tile);
		}
	}

	public void unpin(Tile tile) {
		unpin(tile, true);
	}

	/**
	 * A tile held directly in the list is recorded in mOldTiles and removed, and remove always
	 * notifies, whatever refreshView says. Otherwise each folder is asked to drop the tile, and a
	 * folder left with no tiles is unpinned in turn, which takes it off the grid through the first
	 * branch.
	 */
	public void unpin(Tile tile, boolean refreshView) {
		synchronized (mTiles) {
			if (tile != null) {
				if (mTiles.contains(tile)) {
					synchronized (mOldTiles) {
						mOldTiles.add(tile);
						remove(tile);
					}
				} else {
					// Java monitors are reentrant, so locking mTiles again on the same thread,
					// here or in the recursive unpin, does not block.
					synchronized (mTiles) {
						for (int i = 0; i < mTiles.size(); i++) {
							Tile t = mTiles.get(i);
							if (t instanceof FolderTile) {
								((FolderTile) t).unpinTile(tile);
								if (((FolderTile) t).getTiles().size() <= 0) {
									unpin(t, refreshView);
								}
							}
						}
					}
					if (refreshView) {
						this.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The new tile takes the old one's index, and the sort in notifyDataSetChanged then moves it
	 * to match its own x and y. The notify happens even when oldTile was not found.
	 */
	public void replace(Tile oldTile, Tile newTile) {
		synchronized (mTiles) {
			if (mTiles.contains(oldTile)) {
				int index = mTiles.indexOf(oldTile);
				mTiles.set(index, newTile);
			}
		}
		this.notifyDataSetChanged();
	}

	public void add(Tile tile) {
		synchronized (mTiles) {
			mTiles.add(tile);
		}
		this.notifyDataSetChanged();
	}

	public void addAll(ArrayList<Tile> tiles) {
		synchronized (mTiles) {
			mTiles.addAll(tiles);
		}
		this.notifyDataSetChanged();
	}

	public void remove(Tile tile) {
		synchronized (mTiles) {
			mTiles.remove(tile);
		}
		this.notifyDataSetChanged();
	}

	public void clear() {
		synchronized (mTiles) {
			mTiles.clear();
		}
		this.notifyDataSetChanged();
	}

	public boolean contains(Tile tile) {
		synchronized (mTiles) {
			return mTiles.contains(tile);
		}
	}

	public int indexOf(Tile tile) {
		synchronized (mTiles) {
			return mTiles.indexOf(tile);
		}
	}

	/**
	 * Returns the live list, not a copy, and without locking.
	 */
	public ArrayList<Tile> getTiles() {
		return mTiles;
	}

	public boolean isNewTile(Tile tile) {
		synchronized (mNewTiles) {
			return (mNewTiles.contains(tile));
		}
	}

	public void animatedNewTile(Tile tile) {
		synchronized (mNewTiles) {
			mNewTiles.remove(tile);
		}
	}

	public ArrayList<Tile> getOldTiles() {
		return mOldTiles;
	}

	public void animatedOldTile(Tile tile) {
		synchronized (mOldTiles) {
			mOldTiles.remove(tile);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Sorting before the base notify means the grid, when it asks for items again, gets them
		// in row-then-column order.
		sortTiles();
		super.notifyDataSetChanged();
	}

	private void sortTiles() {
		synchronized (mTiles) {
			TilesGridAdapter.sortTiles(mTiles);
		}
	}

	/**
	 * Orders tiles by y, then by x, and returns 0 only for identical positions. Example: a tile at
	 * (3,0) comes before one at (0,1). Collections.sort is stable, so tiles at the same cell keep
	 * their relative order.
	 */
	public static void sortTiles(List<Tile> tiles) {
		Collections.sort(tiles, new Comparator<Tile>() {
			@Override
			public int compare(Tile t1, Tile t2) {
				int sort = -1;
				if (t1.getY() >= t2.getY()) {
					if (t1.getY() > t2.getY()) {
						sort = 1;
					} else if (t1.getX() >= t2.getX()) {
						sort = t1.getX() > t2.getX() ? 1 : 0;
					}
				}
				return sort;
			}
		});
	}

	public StartScreen getStartScreen() {
		return mStartScreen;
	}

	@Override
	public int getCount() {
		synchronized (mTiles) {
			return mTiles.size();
		}
	}

	@Override
	public Tile getItem(int position) {
		synchronized (mTiles) {
			return mTiles.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		Tile tile = getItem(position);
		// A tile with a null id gets the item id 0.
		return tile.getId() == null ? 0 : tile.getId();
	}

	public Tile getTileAt(int x, int y, int width, int height) {
		return getTileAt(x, y, width, height, null);
	}

	private Tile getTileAt(int x, int y, int width, int height, ArrayList<Tile> ignoreTiles) {
		synchronized (mTiles) {
			return getTileAt(mTiles, x, y, width, height, this.getNumTileColumns(), ignoreTiles);
		}
	}

	/**
	 * Checks each cell of the area column by column and returns the first tile found that is not
	 * ignored, or null if every cell is free or holds only ignored tiles.
	 */
	public static Tile getTileAt(List<Tile> tiles, int x, int y, int width, int height, int numTileColumns, ArrayList<Tile> ignoreTiles) {
		Tile tile = null;
		for (int ix = x; ix < x + width; ix++) {
			for (int iy = y; iy < y + height; iy++) {
				tile = getTileAt(tiles, ix, iy, numTileColumns, ignoreTiles);
				if (tile != null && ignoreTiles != null && ignoreTiles.contains(tile)) {
					tile = null;
				}
				if (tile != null) {
					break;
				}
			}
			if (tile != null) {
				break;
			}
		}
		return tile;
	}

	private Tile getTileAt(int x, int y) {
		return getTileAt(x, y, null);
	}

	private Tile getTileAt(int x, int y, ArrayList<Tile> ignoreTiles) {
		synchronized (mTiles) {
			return getTileAt(mTiles, x, y, this.getNumTileColumns(), ignoreTiles);
		}
	}

	/**
	 * Linear scan that returns the first tile whose cells cover (x,y). The right and bottom edges
	 * are exclusive: a tile at x=1 with width 2 covers columns 1 and 2 but not 3.
	 */
	public static Tile getTileAt(List<Tile> tiles, int x, int y, int numTileColumns, ArrayList<Tile> ignoreTiles) {
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			int tx = tile.getX();
			int ty = tile.getY();
			int tw = tile.getWidth();
			if (tw == 0) {
				// 0 = max possible width
				tw = numTileColumns;
			}
			int th = tile.getHeight();
			if (tx <= x && ty <= y && tx + tw > x && ty + th > y && (ignoreTiles == null || !ignoreTiles.contains(tile))) {
				return tile;
			}
		}
		return null;
	}

	public Tile getBottomTile() {
		synchronized (mTiles) {
			return getBottomTile(mTiles);
		}
	}

	/**
	 * Starts from the last element, which after sorting is the one furthest down and right, and
	 * switches only to a tile whose bottom edge (y + height) is strictly lower. On a tie the last
	 * element wins. Null entries are skipped, and a null last element gives null.
	 */
	public static Tile getBottomTile(List<Tile> tiles) {
		Tile bottomTile = null;
		if (tiles.size() > 0) {
			bottomTile = tiles.get(tiles.size() - 1);
			if (bottomTile != null) {
				for (int i = 0; i < tiles.size(); i++) {
					Tile tile = tiles.get(i);
					if (tile != null) {
						if (tile.getY() + tile.getHeight() > bottomTile.getY() + bottomTile.getHeight()) {
							bottomTile = tile;
						}
					}
				}
			}
		}
		return bottomTile;
	}

	public void setOriginalTilePositions() {
		// Rows are compacted first, so the recorded originals, and any later reset to them, have
		// no empty rows.
		this.removeEmptyRows();
		synchronized (mTiles) {
			for (int i = 0; i < mTiles.size(); i++) {
				Tile dragTile = this.getItem(i);
				dragTile.setOriginalTilePosition();
			}
		}
	}

	public void resetTileDragMoved() {
		synchronized (mTiles) {
			for (int i = 0; i < mTiles.size(); i++) {
				Tile dragTile = this.getItem(i);
				dragTile.setHasMovedForDragSpace(false);
				dragTile.setHasMovedDownForDragSpace(false);
			}
		}
	}

	/**
	 * Clears both drag flags on every tile and returns true if resetTilePosition moved any of them
	 * back. A tile whose original footprint overlaps the dragged tile's current rect keeps its
	 * earlier hasMovedForDragSpace value, so getHoveringOverTile still ignores it while the drag
	 * is over that spot.
	 */
	public boolean resetTilePositions(Tile dragTile) {
		boolean tilesReset = false;
		synchronized (mTiles) {
			Rect dragTileRect = null;
			if (dragTile != null) {
				dragTileRect = dragTile.getRect(this.getNumTileColumns());
			}
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tmpTile = this.getItem(i);
				Rect tmpRect = tmpTile.getRect(this.getNumTileColumns());
				boolean tmpMoved = tmpTile.hasMovedForDragSpace();
				tmpTile.setHasMovedForDragSpace(false);
				tmpTile.setHasMovedDownForDragSpace(false);

				Point tmpOrigPos = tmpTile.getOriginalTilePosition();
				if (dragTileRect != null) {
					if (dragTileRect.right > tmpOrigPos.x && dragTileRect.left < tmpOrigPos.x + tmpRect.width() && dragTileRect.bottom > tmpOrigPos.y && dragTileRect.top < tmpOrigPos.y + tmpRect.height()) {
						tmpTile.setHasMovedForDragSpace(tmpMoved);
					}
				}
				if (tmpTile.resetTilePosition()) {
					tilesReset = true;
				}
			}
		}
		return tilesReset;
	}

	/**
	 * Pixels become cells by floor division by the tile size, and a tile that was moved for drag
	 * space never counts. A hit must land in the middle half of the tile's on-screen rect in both
	 * directions. Example: for a rect 200 px wide centred at x=300, only x from 250 to 350
	 * qualifies.
	 */
	public Tile getHoveringOverTile(float fx, float fy) {
		int curGridX = (int) Math.floor(fx / this.getSingleTileSize());
		int curGridY = (int) Math.floor(fy / this.getSingleTileSize());
		Tile tile = getTileAt(curGridX, curGridY, 1, 1);
		if (tile == null || tile.hasMovedForDragSpace()) {
			return null;
		}
		int singleTileSize = this.getSingleTileSize();
		Rect actualRect = tile.getRect(this.getNumTileColumns());
		TilesGridView.getActualTilePosition(actualRect, singleTileSize, this.getNumTileColumns(), true, false, 0.8F, getStartScreen().getActivity().getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space));

		if (fx >= actualRect.centerX() - actualRect.width() / 4f && fx <= actualRect.centerX() + actualRect.width() / 4f && fy >= actualRect.centerY() - actualRect.height() / 4f && fy <= actualRect.centerY() + actualRect.height() / 4f) {
			return tile;
		} else {
			return null;
		}
	}

	public boolean removeEmptyRows() {
		return removeEmptyRows(null);
	}

	private boolean removeEmptyRows(Tile draggingTile) {
		synchronized (mTiles) {
			return TilesGridAdapter.removeEmptyRows(mTiles, this.getNumTileColumns(), draggingTile);
		}
	}

	/**
	 * The empty rows are found once, in ascending order, before anything moves, so each tile
	 * shifts up by the number of empty rows above its original y. Example: with empty rows [1,3],
	 * a tile at y=4 moves to 2 and a tile at y=2 moves to 1. Folder contents are compacted the
	 * same way, and the result is true if anything moved.
	 */
	public static boolean removeEmptyRows(List<Tile> tiles, int numTilesColumns, Tile draggingTile) {
		ArrayList<Integer> emptyRows = getEmptyRows(tiles, numTilesColumns, draggingTile);
		boolean changedRows = false;
		for (int i = 0; i < tiles.size(); i++) {
			Tile tile = tiles.get(i);
			int offsetY = 0;
			for (Integer row : emptyRows) {
				if (row >= tile.getY()) {
					break;
				}
				offsetY++;
			}
			if (offsetY > 0) {
				changedRows = true;
				tile.setY(tile.getY() - offsetY);
			}
			if (tile instanceof FolderTile) {
				if (removeEmptyRows(((FolderTile) tile).getTiles(), numTilesColumns, draggingTile)) {
					changedRows = true;
				}
			}
		}
		return changedRows;
	}

	public ArrayList<Integer> getEmptyRows() {
		return getEmptyRows(null);
	}

	private ArrayList<Integer> getEmptyRows(Tile draggingTile) {
		return TilesGridAdapter.getEmptyRows(mTiles, this.getNumTileColumns(), draggingTile);
	}

	/**
	 * Checks rows 0 up to the bottom tile's bottom edge, exclusive, and lists a row if no column
	 * in it is covered. Rows that the dragging tile covers at its original position are never
	 * listed, so its vacated rows do not collapse during a drag.
	 */
	private static ArrayList<Integer> getEmptyRows(List<Tile> tiles, int numTileColumns, Tile draggingTile) {
		Tile bottomTile = getBottomTile(tiles);
		ArrayList<Integer> emptyRows = new ArrayList<Integer>();
		if (bottomTile != null) {
			for (int y = 0; y < bottomTile.getY() + bottomTile.getHeight(); y++) {
				boolean isEmpty = true;
				for (int x = 0; x < numTileColumns; x++) {
					Tile foundTile = getTileAt(tiles, x, y, numTileColumns, null);
					if (foundTile != null) {
						isEmpty = false;
						break;
					}
				}
				if (isEmpty && draggingTile != null) {
					if (draggingTile.getOriginalTilePosition().y <= y && draggingTile.getOriginalTilePosition().y + draggingTile.getHeight() > y) {
						isEmpty = false;
					}
				}
				if (isEmpty) {
					emptyRows.add(y);
				}
			}
		}
		return emptyRows;
	}

	public boolean makeSpaceInTiles(Tile tile) {
		ArrayList<Tile> ignoreTiles = new ArrayList<Tile>();
		ignoreTiles.add(tile);
		return this.makeSpaceInTiles(tile.getRect(this.getNumTileColumns()), ignoreTiles);
	}

	/**
	 * The rect is in cells with exclusive right and bottom edges. Each overlapping tile that is
	 * not ignored is moved right, then left, then down until it is clear. Example with 4 columns
	 * and a rect from column 1 to 3, rows 0 to 2: a 1-wide tile at (2,0) moves to x=3, while a
	 * 2-wide tile at (1,0) fits neither side and moves down to y=2.
	 */
	public boolean makeSpaceInTiles(Rect rect, ArrayList<Tile> ignoreTiles) {
		boolean madeSpace = false;
		synchronized (mTiles) {
			if (ignoreTiles == null) {
				ignoreTiles = new ArrayList<Tile>();
			}
			Tile selectedTile = getStartScreen().getSelectedEditModeTile();
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = this.getItem(i);
				int tileWidth = tile.getRect(this.getNumTileColumns()).width();
				if (!ignoreTiles.contains(tile)) {
					boolean freeMove = false;
					if (selectedTile != null && selectedTile.equals(tile)) {
						freeMove = true;
					}
					// The selected edit-mode tile is pushed only once its top is in the lower half
					// of the rect, so it may overlap the upper half.
					while ((tile.getX() < rect.right && tile.getY() < rect.bottom && tile.getX() + tileWidth > rect.left && tile.getY() + tile.getHeight() > rect.top) && (!freeMove || tile.getY() >= rect.top + rect.height() / 2)) {
						ArrayList<Tile> realIgnoreTiles = new ArrayList<Tile>();
						realIgnoreTiles.add(tile);
						realIgnoreTiles.addAll(ignoreTiles);
						Tile overlappingRight = getTileAt(rect.right, tile.getY(), tileWidth, tile.getHeight(), realIgnoreTiles);
						ArrayList<Tile> realIgnoreTiles2 = new ArrayList<Tile>();
						realIgnoreTiles2.add(tile);
						realIgnoreTiles2.addAll(ignoreTiles);
						Tile overlappingLeft = getTileAt(rect.left - tileWidth, tile.getY(), tileWidth, tile.getHeight(), realIgnoreTiles2);
						// Moving right is tried only for a tile starting at or after rect.left
						// that still fits inside the grid and whose target cells are free apart
						// from itself and the ignored tiles.
						if (tile.getX() >= rect.left && rect.right + tileWidth <= mNumTileColumns && (overlappingRight == null || overlappingRight.equals(tile))) {
							tile.setX(rect.right);
							tile.setHasMovedForDragSpace(true);
							madeSpace = true;
						} else if (tile.getX() <= rect.right && rect.left - tileWidth >= 0 && (overlappingLeft == null || overlappingLeft.equals(tile))) {
							tile.setX(rect.left - tileWidth);
							tile.setHasMovedForDragSpace(true);
							madeSpace = true;
						} else {
							// Moving down by rect.bottom minus the tile's y puts the tile's top
							// exactly on the rect's bottom edge.
							this.moveTileDown(tile, rect.bottom - tile.getY(), ignoreTiles);
							madeSpace = true;
						}
					}
				}
			}
			// Second pass: whenever another tile overlaps a tile's rect, it is pushed down a row
			// at a time until clear. This resolves overlaps left by the moves above.
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = this.getItem(i);
				Rect tileRect = tile.getRect(this.getNumTileColumns());
				Tile overlappingTile = null;
				ArrayList<Tile> realIgnoreTiles = new ArrayList<Tile>();
				realIgnoreTiles.add(tile);
				while ((overlappingTile = getTileAt(tileRect.left, tileRect.top, tileRect.width(), tileRect.height(), realIgnoreTiles)) != null) {
					overlappingTile.setY(overlappingTile.getY() + 1);
				}
			}
		}
		return madeSpace;
	}

	/**
	 * Moves a tile down by amount, together with every tile below its bottom edge, or below its
	 * top row if that row is full across every column, so the layout keeps its order. A tile
	 * already moved for drag space is not shifted again when it lies at or below the bottom edge.
	 */
	private void moveTileDown(Tile moveTile, int amount, ArrayList<Tile> ignoreTiles) {
		if (moveTile != null) {
			if (ignoreTiles == null) {
				ignoreTiles = new ArrayList<Tile>();
			}
			// Example: a 2-high tile at y=1 moved down by 2 also pushes every tile with y of 3 or
			// more down by 2, unless it is ignored or, as above, already moved.
			int newY = moveTile.getY();
			int height = moveTile.getHeight();
			boolean isFullLowerRow = true;
			for (int x = 0; x < this.getNumTileColumns(); x++) {
				if (getTileAt(x, newY) == null) {
					isFullLowerRow = false;
					break;
				}
			}
			for (int i = 0; i < mTiles.size(); i++) {
				Tile tile = this.getItem(i);
				if (tile.getY() >= newY + height || (tile.getY() >= newY && isFullLowerRow)) {
					if (!ignoreTiles.contains(tile)) {
						if (!tile.hasMovedForDragSpace() || tile.getY() < newY + height) {
							tile.setY(tile.getY() + amount);
							tile.setHasMovedForDragSpace(true);
							tile.setHasMovedDownForDragSpace(true);
						}
					}
				}
			}
			// Set as an absolute value, so it is still right if the loop above already shifted
			// this tile when its row was full.
			moveTile.setY(newY + amount);
			moveTile.setHasMovedForDragSpace(true);
			moveTile.setHasMovedDownForDragSpace(true);
		}
	}

	/**
	 * Reuses the given view only when its id marks it as the expanded folder layout; nothing from
	 * the tile is bound here.
	 */
	public View getExpandedFolderView(Tile tile, View tileView, ViewGroup parent) {
		View v = tileView;
		if (v == null || v.getId() != R.id.expandedFolderLayout) {
			LayoutInflater inflater = LayoutInflater.from(this.mStartScreen.getActivity());
			v = inflater.inflate(R.layout.folder_expanded, parent, false);
		}
		return v;
	}

	public View getView(Tile tile, View tileView, ViewGroup parent) {
		return getView(tile, tileView, parent, false, false);
	}

	public View getView(Tile tile, View tileView, ViewGroup parent, boolean isDragging) {
		return getView(tile, tileView, parent, isDragging, false);
	}

	public View getView(Tile tile, View tileView, ViewGroup parent, boolean isDragging, boolean isHoveringOnto) {
		View v = tileView;
		// Tiles use different layouts, so a recycled view is reused only when its id matches this
		// tile's view id.
		if (v == null || v.getId() != tile.getViewId()) {
			LayoutInflater inflater = LayoutInflater.from(this.mStartScreen.getActivity());
			v = inflater.inflate(tile.getLayoutRes(), parent, false);
		}
		// While something is hovering over it, a plain tile is shown as a folder preview; the
		// wrapper is used only for this binding and for the touch listener, not in the list.
		if (isHoveringOnto && !(tile instanceof FolderTile)) {
			tile = new FolderTile(tile, true);
		}
		// Preferences are read on every bind, so changes apply at the next refresh. default_color
		// must be a colour string that Color.parseColor accepts.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mStartScreen.getActivity());
		tile.updateView(this.mStartScreen, this.mStartScreen.getSingleTileSize(), v, prefs.getString("background_style", "wallpaper"), prefs.getBoolean("transparent_tiles", false), Color.parseColor(prefs.getString("default_color", "#038387")), prefs.getInt("tile_transparency", 60), prefs.getBoolean("override_icons", true), prefs.getBoolean("colored_tiles", true), prefs.getBoolean("colored_tiles_system", false), prefs.getBoolean("override_tile_colors", true), prefs.getBoolean("colored_tiles_app_color", true), prefs.getBoolean("colored_tiles_icon_color", true), prefs.getBoolean("widgets_bg", true));
		// A dragged copy shows neither the unpin nor the resize button.
		if (isDragging) {
			ImageButton unpinButton = (ImageButton) v.findViewById(R.id.unpinTileButton);
			ImageButton resizeButton = (ImageButton) v.findViewById(R.id.resizeTileButton);
			if (unpinButton != null) {
				unpinButton.setVisibility(View.GONE);
			}
			if (resizeButton != null) {
				resizeButton.setVisibility(View.GONE);
			}
		} else {
			ImageButton resizeButton = (ImageButton) v.findViewById(R.id.resizeTileButton);
			if (resizeButton != null) {
				tile.setupResizeButton(this.getStartScreen().getActivity(), resizeButton, this.getNumTileColumns(), this.getSingleTileSize());
			}
		}
		final View finalView = v;
		final Tile finalTile = tile;
		View tileContainer = v.findViewById(R.id.tile);
		View tileTouch = v.findViewById(R.id.tileTouch);
		if (tileContainer != null) {
			if (tileTouch != null) {
				// Overlay used in edit mode: a press starts a drag after 100 ms, or at once on any
				// movement. The drag starts only if the screen is still in edit mode and this tile
				// is the selected edit-mode tile.
				tileTouch.setOnTouchListener(new TileTouchListener(tileContainer, this.getSingleTileSize()) {
					private float tapDownX = 0;
					private float tapDownY = 0;
					private boolean tapCancelled = false;
					private Handler mHandler = new Handler();
					private Runnable startDragRunnable = new Runnable() {
						@Override
						public void run() {
							if (!tapCancelled && TilesGridAdapter.this.getStartScreen().isEditMode() && TilesGridAdapter.this.getStartScreen().getSelectedEditModeTile() != null && TilesGridAdapter.this.getStartScreen().getSelectedEditModeTile().equals(finalTile)) {
								TilesGridAdapter.this.getStartScreen().setPendingDragView(finalView);
							}
						}
					};

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean result = super.onTouch(v, event);
						// Each event except ACTION_UP cancels a pending start, so a later
						// ACTION_DOWN re-posts it and a cancelled gesture leaves nothing pending.
						// A tap that lifts within 100 ms leaves the runnable posted.
						if (event.getAction() != MotionEvent.ACTION_UP && !tapCancelled) {
							mHandler.removeCallbacks(startDragRunnable);
						}
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								tapDownX = event.getX();
								tapDownY = event.getY();
								tapCancelled = false;
								mHandler.postDelayed(startDragRunnable, 100L);
								break;
							case MotionEvent.ACTION_MOVE:
								if ((event.getX() - tapDownX != 0) || (event.getY() - tapDownY != 0)) {
									tapCancelled = false;
									startDragRunnable.run();
								}
								break;
							case MotionEvent.ACTION_CANCEL:
								tapCancelled = true;
								break;
						}
						return result;
					}
				});
				// The overlay is shown and raised above the tile only in edit mode; otherwise
				// touches reach the tile container.
				if (getStartScreen().isEditMode()) {
					tileTouch.setVisibility(View.VISIBLE);
					tileTouch.bringToFront();
				} else {
					tileTouch.setVisibility(View.GONE);
				}
			}
			tileContainer.setOnTouchListener(new TileTouchListener(tileContainer, this.getSingleTileSize()));
		}
		return v;
	}

	@Override
	public View getView(int position, View tileView, ViewGroup parent) {
		Tile tile = this.getItem(position);
		return getView(tile, tileView, parent);
	}

	/**
	 * Only stores the value; tiles are not repositioned and views are not refreshed here.
	 */
	public void setNumTileColumns(int numTileColumns) {
		mNumTileColumns = numTileColumns;
	}

	public int getNumTileColumns() {
		return mNumTileColumns;
	}

	/**
	 * Only stores the value; views are not refreshed here.
	 */
	public void setSingleTileSize(int singleTileSize) {
		mSingleTileSize = singleTileSize;
	}

	public int getSingleTileSize() {
		return mSingleTileSize;
	}

	/**
	 * Returns the flag last stored by setDoMeasure. setDoMeasure() with no argument sets it to
	 * true.
	 */
	public boolean shouldDoMeasure() {
		return mDoMeasure;
	}

	public void setDoMeasure() {
		setDoMeasure(true);
	}

	public void setDoMeasure(boolean doMeasure) {
		mDoMeasure = doMeasure;
	}
}
