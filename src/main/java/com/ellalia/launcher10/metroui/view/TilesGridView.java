/*
 * Lays out a start screen's tiles on a grid of square cells, as a custom ViewGroup that builds its
 * child views from a TilesGridAdapter and places each one by its tile's cell rectangle. Adapter
 * changes reach the grid through the data-set observer, which sets mDataSetChanged and requests
 * layout. onLayout then calls populate to reconcile the children (adding, recycling, animating out
 * removed tiles, opening and closing folders) and measures and positions every child. An expanded
 * folder opens as a full-width view that holds a nested TilesGridView, and rows below it are
 * pushed down by the space getSpaceForExpandedFolders computes. Edit mode shrinks and fades tiles
 * through shared scale and alpha fields, which animateEditMode drives and onLayout applies and
 * copies into nested folder grids.
 */
package com.ellalia.launcher10.metroui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.adapter.TilesGridAdapter;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.Tile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TilesGridView extends ViewGroup
{
	/**
	 * These are the targets that animateEditMode reaches, or that startEditMode sets directly. The
	 * scale also drives the pull toward the grid centre in getActualTilePosition, where 0.8 gives
	 * a factor of (1 - 0.8) / 2 = 0.1.
	 */
	public static final float EDIT_MODE_ALPHA = 0.6f;
	public static final float EDIT_MODE_SCALE = 0.8f;
	
	Bitmap mDrawBitmap = null;
	Canvas mDrawBitmapCanvas = new Canvas();
	/**
	 * Height in pixels from the last full measurement; onMeasure reuses it until the adapter
	 * changes or asks for a new measure.
	 */
	private int mTotalHeight = 0;
	/**
	 * A parent grid clears this on its nested folder grids, so only the top-level grid reserves
	 * room for a dragged tile it does not hold.
	 */
	private boolean mIncludeDraggingTileHeight = true;
	
	/**
	 * Set when the children must be rebuilt; onLayout clears it just before calling populate.
	 */
	private boolean mDataSetChanged = false;
	/**
	 * True only while onLayout runs populate. Together with mLayoutQueued, it lets a layout
	 * request raised by a data change during that call be deferred until onLayout ends.
	 */
	private boolean mLayoutInProgress = false;
	private boolean mLayoutQueued = false;
	/**
	 * While false, onMeasure recomputes mTotalHeight instead of reusing it.
	 */
	private boolean mHasMeasured = false;
	/**
	 * Times in milliseconds at which the last expand and the last collapse animation started. They
	 * limit expands to one per 600 ms and collapses to one per 400 ms.
	 */
	private long mLastExpandFolderAnim = 0;
	private long mLastCollapseFolderAnim = 0;
	private boolean mEditMode = false;
	/**
	 * Edit mode as it stood at the end of the previous onLayout, so a toggle can be detected and
	 * running wobbles cancelled.
	 */
	private boolean mLastEditMode = false;
	/**
	 * True while mEditModeAnim runs. Scale and alpha are then mid-transition, and layout positions
	 * tiles as in edit mode.
	 */
	private boolean mEditModeAnimating = false;
	/**
	 * Current scale and alpha for unselected tiles in edit mode; onLayout uses 1 for both outside
	 * edit mode.
	 */
	private float mEditModeScale = 1f;
	private float mEditModeAlpha = 1f;
	private Tile mEditModeSelectedTile;
	private AnimatorSet mEditModeAnim;
	private Tile mDragHoveringOver;
	/**
	 * Allows the random wobble of tiles in edit mode.
	 */
	private boolean mEditModeAnimation = true;
	/**
	 * mPopulateQueueRunnable is non-null during the 600 ms after a populate. Populate calls in
	 * that window only set mPopulateQueue, and the runnable replays a single rebuild when it
	 * fires.
	 */
	private boolean mPopulateQueue = false;
	private Runnable mPopulateQueueRunnable = null;
	/**
	 * Pending move animations, grouped by the pixel offset from a view's old place to its new one.
	 * Each entry holds maps with a "view" and an "animationEnd" runnable, and views with the same
	 * offset share one animation.
	 */
	private HashMap<Point,ArrayList<HashMap<String,Object>>> mAnimMove;
	private TilesGridAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private OnItemLongClickListener mOnItemLongClickListener;
	/**
	 * Both reuse OnItemClickListener; they fire from the unpin and resize buttons shown on the
	 * selected tile.
	 */
	private OnItemClickListener mOnItemUnpinListener;
	private OnItemClickListener mOnItemResizeListener;
	/**
	 * Runs once after a folder's expanded view is removed, then is cleared.
	 */
	private Runnable mFolderCollapseCallback;
	/**
	 * Only mHasMeasured is changed directly here. The rebuild flag and the layout request go
	 * through the start screen's activity runOnUiThread. Nothing is posted when there is no
	 * adapter, start screen or activity.
	 */
	private DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged()
		{
			mHasMeasured = false;
			if( mAdapter != null && mAdapter.getStartScreen() != null && mAdapter.getStartScreen().getActivity() != null )
				mAdapter.getStartScreen().getActivity().runOnUiThread( new Runnable() { public void run()
				{
					mDataSetChanged = true;
					requestLayout();
				}} ); // end runOnUiThread
		}

		@Override
		public void onInvalidated()
		{
			mHasMeasured = false;
			if( mAdapter != null && mAdapter.getStartScreen() != null && mAdapter.getStartScreen().getActivity() != null )
				mAdapter.getStartScreen().getActivity().runOnUiThread( new Runnable() { public void run()
				{
					mDataSetChanged = true;
					requestLayout();			
				}} ); // end runOnUiThread
		}
	};

	public TilesGridView(Context context)
	{
		super( context );
	}
	
	public TilesGridView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
	}
	
	public TilesGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
	}

	@RequiresApi( api = Build.VERSION_CODES.LOLLIPOP )
	public TilesGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super( context, attrs, defStyleAttr, defStyleRes );
	}

	/**
	 * Swaps adapters: detaches the observer from the old adapter, clears all children, attaches to
	 * the new adapter and forces a fresh measure and rebuild. With a null adapter, only the old
	 * one is detached and the children are cleared.
	 */
	public void setAdapter(TilesGridAdapter adapter)
	{
		if( mAdapter != null && mDataSetObserver != null )
			mAdapter.unregisterDataSetObserver( mDataSetObserver );
		
		resetGrid();
		
		mAdapter = adapter;
		
		if( mAdapter != null )
			mAdapter.registerDataSetObserver( mDataSetObserver );
		
		mHasMeasured = false;
		mDataSetChanged = true;
		requestLayout();
	}
	
	public TilesGridAdapter getAdapter()
	{
		return mAdapter;
	}
	
	/**
	 * After all children are removed, the next populate creates every view afresh instead of
	 * recycling them.
	 */
	protected void resetGrid()
	{
		removeAllViews();
		
		mDataSetChanged = true;
		requestLayout();
	}

	/**
	 * Returns the first child, in child order, whose TileLayoutParams tile equals the given tile.
	 * Expanded folder views also carry TileLayoutParams, so they can match as well. Returns null
	 * for a null tile or when nothing matches.
	 */
	public View findTileView(Tile tile)
	{
		if( tile != null )
		{
			for( int i = 0; i < getChildCount(); i++ )
			{
				View child = getChildAt( i );
				if( child.getLayoutParams() instanceof TileLayoutParams && tile.equals( ((TileLayoutParams)child.getLayoutParams()).getTile() ) )
					return child;
			}
		}
		return null;
	}
	
	/**
	 * Same search, limited to children laid out with ExpandedTileLayoutParams, which hold the open
	 * contents of folder tiles.
	 */
	public View findTileExpandedView(Tile tile)
	{
		if( tile != null )
		{
			for( int i = 0; i < getChildCount(); i++ )
			{
				View child = getChildAt( i );
				if( child.getLayoutParams() instanceof ExpandedTileLayoutParams && tile.equals( ((TileLayoutParams)child.getLayoutParams()).getTile() ) )
					return child;
			}
		}
		return null;
	}
	
	/**
	 * A data change raised while populate runs cannot start a new pass. It is recorded in
	 * mLayoutQueued, and onLayout replays it after it finishes. For example, an observer callback
	 * handled synchronously on the UI thread during populate sets mDataSetChanged and ends up
	 * here.
	 */
	@Override
	public void requestLayout()
	{
		if( mLayoutInProgress && mDataSetChanged )
			mLayoutQueued = true;
		else
			super.requestLayout();
	}
	
	/**
	 * Reconciles the children with the adapter in three passes: prune stale or duplicate children,
	 * create or update a view for each adapter tile, then animate out the tiles the adapter lists
	 * as old. A 600 ms window follows each run, during which calls only set mPopulateQueue. The
	 * queued rebuild runs when the window ends. Collapsing folders cancel the window so that their
	 * rebuild happens at once.
	 */
	protected synchronized void populate()
	{
		if( mPopulateQueueRunnable == null )
		{
			if( mAdapter != null )
			{	
				// Counts the children this pass keeps; children at or past that count are trimmed
				// at the end.
				int numOfChildViews = 0;
				// Track which tiles already have a normal view and which an expanded view, so that
				// a second child of the same kind for a tile is removed.
				HashMap<Tile,Boolean> hasTileViews = new HashMap<Tile,Boolean>();
				HashMap<Tile,Boolean> hasTileExpandedViews = new HashMap<Tile,Boolean>();
				
				for( int index = 0; index < getChildCount(); index ++ )
				{
					try
					{
						final View view = getChildAt( index );
						final Tile tile = view.getLayoutParams() instanceof TileLayoutParams ? ((TileLayoutParams)view.getLayoutParams()).getTile() : null;
						
						if( tile != null )
						{
							boolean exists = false;
							if( view.getLayoutParams() instanceof ExpandedTileLayoutParams )
							{
								if( hasTileExpandedViews.containsKey( tile ) )
									exists = hasTileExpandedViews.get( tile );
							}
							else
							{
								if( hasTileViews.containsKey( tile ) )
									exists = hasTileViews.get( tile );
							}
							// Removes duplicates, and views whose tile is neither current nor
							// among the old tiles still animating out. The index is decremented so
							// that the next child, which shifts into this slot, is not skipped.
							if( exists || !( mAdapter.contains( tile ) || mAdapter.getOldTiles().contains( tile ) ) )
							{
								removeView( view );
								index --;
							}
							else
							{
								if( view.getLayoutParams() instanceof ExpandedTileLayoutParams )
									hasTileExpandedViews.put( tile, true );
								else
									hasTileViews.put( tile, true );
							}
						}
						else
						{
							// Children that carry no tile are removed the same way.
							removeView( view );
							index --;
						}
					}
					catch( Exception e ) {e.printStackTrace();}
				}
				
				final Tile hoveringOverTile = getDragHoveringOverTile();
				// Tiles are centred horizontally: for example, 4 columns of 100 px in a 430 px
				// wide view give offsetDueToExactWidth = (430 - 400) / 2 = 15.
				int actualWidth = mAdapter.getNumTileColumns() * mAdapter.getSingleTileSize();
				int offsetDueToExactWidth = ((getMeasuredWidth() - actualWidth ) / 2);
				SparseIntArray spaceForExpandedFolders = getSpaceForExpandedFolders();
				
				// Created lazily; animateTileViewPositions empties it after each layout.
				if( mAnimMove == null )
					mAnimMove = new HashMap<Point,ArrayList<HashMap<String,Object>>>();
				
				for( int index = 0; index < mAdapter.getCount(); index ++ )
				{
					try
					{
						final Tile tile = mAdapter.getItem( index );
						if( tile != null )
						{
							
							// When no view is found, a null is passed and the adapter builds a new
							// view; an existing view is passed back so it can be reused.
							View view = findTileView( tile );
							boolean moved = view != null; // an existing view gets its position change animated
							final boolean hovering = isEditMode() && hoveringOverTile != null && hoveringOverTile.equals( tile );
							try
							{
								view = mAdapter.getView( tile, view, this, false, hovering );
							} catch( Exception e ) { e.printStackTrace(); }
							if( view != null )
							{
								numOfChildViews ++;
								
								final boolean _moved = moved;
								final View _view = view;
								// The index is captured for each tile, so click callbacks report
								// this adapter index. A folderPosition of -1 marks a top-level
								// tile.
								final int position = index;
								
								// Set event listeners...
								{ // initialize scoping
									// The tile body and its touch layer share the same listeners;
									// the touch layer is wired only when the tile body exists.
									View tileWrapper = _view.findViewById( R.id.tile );
									View tileTouch = _view.findViewById( R.id.tileTouch );
									OnClickListener clickListener = new OnClickListener()
									{
										@Override
										public void onClick(View v)
										{
											if( getOnItemClickListener() != null )
												getOnItemClickListener().onItemClick( TilesGridView.this, _view, -1, position, mAdapter.getItemId( position ) );
										}
									};
									OnLongClickListener longClickListener = new OnLongClickListener()
									{
										@Override
										public boolean onLongClick(View v)
										{
											if( getOnItemLongClickListener() != null )
												return getOnItemLongClickListener().onItemLongClick( TilesGridView.this, _view, -1, position, mAdapter.getItemId( position ) );
											return false;
										}
									};
									
									if( tileWrapper != null )
									{
										if( tileTouch != null )
										{
											tileTouch.setOnClickListener( clickListener );
											tileTouch.setOnLongClickListener( longClickListener );
										}
										tileWrapper.setOnClickListener( clickListener );
										tileWrapper.setOnLongClickListener( longClickListener );
									}
									
									ImageButton unpinTileButton = (ImageButton)_view.findViewById( R.id.unpinTileButton );
									ImageButton resizeTileButton = (ImageButton)_view.findViewById( R.id.resizeTileButton );
									
									if( unpinTileButton != null )
									{
										unpinTileButton.setOnClickListener( new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												if( getOnItemUnpinListener() != null )
													getOnItemUnpinListener().onItemClick( TilesGridView.this, v, -1, position, mAdapter.getItemId( position ) );
											}
										});
									}
									
									if( resizeTileButton != null )
									{
										resizeTileButton.setOnClickListener( new OnClickListener()
										{
											@Override
											public void onClick(View v)
											{
												if( getOnItemResizeListener() != null )
													getOnItemResizeListener().onItemClick( TilesGridView.this, v, -1, position, mAdapter.getItemId( position ) );
											}
										});
									}
								} // end scoping, and set event listeners
								
								// Position the tile!
								Rect posRect = tile.getRect( mAdapter.getNumTileColumns() );
								// Shifts the cell rectangle down by the rows opened by expanded
								// folders above it, so the lastX and lastY stored below record the
								// shifted grid position.
								addSpaceForExpandedFoldersToRect( posRect, spaceForExpandedFolders );
								int newX = posRect.left;
								int newY = posRect.top;
								
								// Only a reused view can slide. The comparison uses the grid
								// positions stored by the previous populate.
								if( moved )
								{
									int lastX = tile.getLastX();
									int lastY = tile.getLastY();
									
									if( lastX != newX || lastY != newY )
									{
										// Converts to pixels the same way onLayout will place the
										// view. oldDiffX and oldDiffY are then how far the view's
										// current pixel position lies from its new one, and the
										// slide animation starts at that offset.
										getActualTilePosition( posRect, mAdapter.getSingleTileSize(), mAdapter.getNumTileColumns(), isEditMode(), mEditModeAnimating, mEditModeScale,
												getContext().getResources().getDimensionPixelSize( R.dimen.tile_edit_mode_button_space ) );
										
										int oldDiffX = view.getLeft() - (posRect.left + offsetDueToExactWidth);
										int oldDiffY = view.getTop() - posRect.top;
										
										if( oldDiffX != 0 || oldDiffY != 0 )
										{
											HashMap<String,Object> data = new HashMap<String,Object>();
											data.put( "view", view );
											// When the slide ends, the tile resumes its edit-mode
											// wobble, unless it is selected or hovered over, or
											// edit mode is off or still animating.
											data.put( "animationEnd", new Runnable()
											{
												@Override
												public void run()
												{
													Tile tile = _view.getLayoutParams() instanceof TileLayoutParams ? ((TileLayoutParams)_view.getLayoutParams()).getTile() : null;
													boolean selected = getSelectedEditModeTile() != null && getSelectedEditModeTile().equals( tile );
													boolean hovering = isEditMode() && getDragHoveringOverTile() != null && getDragHoveringOverTile().equals( tile );
													if( isEditMode() && !mEditModeAnimating && !selected && !hovering && mEditModeAnimation )
														playEditModeAnimation( _view, 0f, 0f );
												}
											} );
											
											// Point compares by value, so all views moving by the
											// same offset (for example, a whole row dropping one
											// cell) join one list and share one animation.
											Point offsetStart = new Point( oldDiffX, oldDiffY );
											ArrayList<HashMap<String,Object>> offsetMoves;
											if( mAnimMove.containsKey( offsetStart ) )
												offsetMoves = mAnimMove.get( offsetStart );
											else
												mAnimMove.put( offsetStart, offsetMoves = new ArrayList<HashMap<String,Object>>() );
											offsetMoves.add( data );
										}
									}
								}
								
								// Stored even when unchanged, so the next populate compares
								// against this layout.
								tile.setLastX( newX );
								tile.setLastY( newY );
								
								// A recycled view may still belong to another parent, which must
								// release it before addView.
								if( view.getParent() == null || !view.getParent().equals( this ) )
								{
									if( view.getParent() != null )
										((ViewGroup)view.getParent()).removeView( view );
									addView( view, new TileLayoutParams( tile ) );
								}
								
								if( tile instanceof FolderTile )
								{
									FolderTile folderTile = (FolderTile)tile;
									
									boolean animating = false;
									View viewFolder = findTileExpandedView( folderTile );
									// A folder reopened while its collapse was still running keeps
									// an expanded view marked collapsing. That view is dropped and
									// the flags reset, so a fresh view and a new expand follow.
									if( viewFolder != null && folderTile.isCollapsing() && folderTile.isExpanded() )
									{
										folderTile.setCollapsing( false );
										folderTile.setExpanding( false );
										removeView( viewFolder );
										viewFolder = findTileExpandedView( folderTile );
									}
									
									// Expand Tile!
									if( folderTile.isExpanded() )
									{
										try
										{
											// Only a tile view that already existed animates, so a
											// freshly built grid opens folders without the expand
											// effect.
											viewFolder = mAdapter.getExpandedFolderView( folderTile, viewFolder, this );
											animating = _moved;
										} catch( Exception e ) { e.printStackTrace(); }
									}
									else
										animating = _moved;
									
									if( viewFolder != null )
									{
										numOfChildViews ++;
										// An expanded view that is already attached is being
										// refreshed, not opened, so it does not animate.
										if( folderTile.isExpanded() && viewFolder.getParent() != null && viewFolder.getParent().equals( this ) )
											animating = false;
										
										// ===================
										// Folder Tiles Grid
										// ===================
										final int fFolderIndex = index;
										// The folder's adapter is recreated when it is missing or
										// bound to a different start screen. The height helpers
										// below make the same check.
										TilesGridAdapter folderAdapter = folderTile.getAdapter();
										if( folderAdapter == null || folderAdapter.getStartScreen() == null || !folderAdapter.getStartScreen().equals( mAdapter.getStartScreen() ) )
											folderAdapter = folderTile.createAdapter( mAdapter.getStartScreen(), mAdapter.getNumTileColumns(), mAdapter.getSingleTileSize() );
										final TilesGridAdapter fFolderAdapter = folderAdapter;
										// The nested grid forwards its events up with fFolderIndex
										// as folderPosition, so the listeners on this grid also
										// receive clicks on tiles inside folders.
										ViewGroup expandedFolderTiles = (ViewGroup)viewFolder.findViewById( R.id.expandedFolderTiles );
										if( expandedFolderTiles != null )
										{
											((TilesGridView)expandedFolderTiles).setOnItemClickListener( new OnItemClickListener()
											{
												@Override
												public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id)
												{
													if( getOnItemClickListener() != null )
														getOnItemClickListener().onItemClick( TilesGridView.this, view, fFolderIndex, position, fFolderAdapter.getItemId( position ) );
												}
											} );
											((TilesGridView)expandedFolderTiles).setOnItemLongClickListener( new OnItemLongClickListener()
											{
												@Override
												public boolean onItemLongClick(TilesGridView parent, View view, int folderPosition, int position, long id)
												{
													if( getOnItemLongClickListener() != null )
														return getOnItemLongClickListener().onItemLongClick( TilesGridView.this, view, fFolderIndex, position, fFolderAdapter.getItemId( position ) );
													return false;
												}
											} );
											((TilesGridView)expandedFolderTiles).setOnItemUnpinListener( new OnItemClickListener()
											{
												@Override
												public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id)
												{
													if( getOnItemUnpinListener() != null )
														getOnItemUnpinListener().onItemClick( TilesGridView.this, view, fFolderIndex, position, fFolderAdapter.getItemId( position ) );
												}
											} );
											((TilesGridView)expandedFolderTiles).setOnItemResizeListener( new OnItemClickListener()
											{
												@Override
												public void onItemClick(TilesGridView parent, View view, int folderPosition, int position, long id)
												{
													if( getOnItemResizeListener() != null )
														getOnItemResizeListener().onItemClick( TilesGridView.this, view, fFolderIndex, position, fFolderAdapter.getItemId( position ) );
												}
											} );
											// A different adapter goes through setAdapter, which
											// rebuilds the nested grid; the same adapter is only
											// notified of a change.
											if( !folderAdapter.equals( (( TilesGridView)expandedFolderTiles).getAdapter() ) )
												((TilesGridView)expandedFolderTiles).setAdapter( folderAdapter );
											else
												folderAdapter.notifyDataSetChanged();
										}
										
										// ===================
										// Folder Borders
										// ===================
										final View _viewFolder = viewFolder;
										final View folderBorderTop = viewFolder.findViewById( R.id.folderBorderTop );
										final View folderBorderBottom = viewFolder.findViewById( R.id.folderBorderBottom );
										if( folderBorderTop != null )
										{
											// Each border is one tile row tall, matching the two
											// rows that getFolderExpandedHeight reserves for
											// borders.
											folderBorderTop.getLayoutParams().height = mAdapter.getSingleTileSize();
											final View folderBorderTopWrapper = folderBorderTop.findViewById( R.id.folderBorderTopWrapper );
											final View folderBorderTopDivider = folderBorderTop.findViewById( R.id.folderBorderTopDivider );
											final EditText folderBorderTopEdit = (EditText)folderBorderTop.findViewById( R.id.folderBorderTopEditLabel );
											final TextView folderBorderTopLabel = (TextView)folderBorderTop.findViewById( R.id.folderBorderTopLabel );
											
											// One watcher per label field: drop the one an earlier populate added
											if( folderBorderTopEdit.getTag( R.id.folderBorderTopEditLabel ) instanceof TextWatcher )
												folderBorderTopEdit.removeTextChangedListener( (TextWatcher)folderBorderTopEdit.getTag( R.id.folderBorderTopEditLabel ) );
											TextWatcher labelWatcher = new TextWatcher() {
												@Override
												public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
												
												// Typing shows the editor and hides the label and
												// divider. The text is mirrored into the label,
												// falling back to the default folder name when
												// empty, and set on the tile; saving waits until
												// focus is lost.
												@Override
												public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
												{
													folderBorderTopEdit.setVisibility( View.VISIBLE );
													folderBorderTopLabel.setVisibility( View.GONE );
													folderBorderTopDivider.setVisibility( View.GONE );
													folderBorderTopLabel.setText( charSequence.toString() );
													if( !(charSequence.toString().length() > 0 ))
														folderBorderTopLabel.setText( R.string.name_folder );
													folderTile.setLabel( charSequence.toString() );
												}
												
												@Override
												public void afterTextChanged(Editable editable) {}
											};
											folderBorderTopEdit.setTag( R.id.folderBorderTopEditLabel, labelWatcher );
											folderBorderTopEdit.addTextChangedListener( labelWatcher );
											
											// Edit folder labels
											folderBorderTopEdit.setOnFocusChangeListener( new OnFocusChangeListener()
											{
												// Gaining focus in edit mode opens the editor and
												// the keyboard. Any other focus change ends editing:
												// the label is shown (or the divider, when outside
												// edit mode with an empty label), the keyboard is
												// hidden, and the folder is saved.
												@Override
												public void onFocusChange(View view, boolean hasFocus)
												{
													if( hasFocus && isEditMode() )
													{
														folderBorderTopEdit.setVisibility( View.VISIBLE );
														folderBorderTopLabel.setVisibility( View.GONE );
														folderBorderTopDivider.setVisibility( View.GONE );
														
														InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
													    imm.showSoftInput( folderBorderTopEdit, InputMethodManager.SHOW_IMPLICIT );
													}
													else
													{
														folderBorderTopEdit.clearFocus();
														
														if( !isEditMode() && !(folderBorderTopLabel.getText().length() > 0) )
														{
															folderBorderTopLabel.setVisibility( View.GONE );
															folderBorderTopDivider.setVisibility( View.VISIBLE );
														}
														else
														{
															folderBorderTopLabel.setVisibility( View.VISIBLE );
															folderBorderTopDivider.setVisibility( View.GONE );
														}
														folderBorderTopEdit.setVisibility( View.GONE );
														InputMethodManager imm = (InputMethodManager)getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
														imm.hideSoftInputFromWindow( folderBorderTopEdit.getWindowToken(), 0 );
														
														// The context and the screen number are read on the
														// UI thread before the background save starts. Save
														// errors are only printed.
														final Context context = getContext();
														final int startScreenNum = mAdapter.getStartScreen().getScreenNum();
														new AsyncTask<Void,Void,Void>()
														{
															@Override
															protected Void doInBackground(Void... voids)
															{
																try
																	{ folderTile.save( context, startScreenNum ); }
																catch( Exception e ) { e.printStackTrace(); }
																return null;
															}
														}.execute();
														
													} // end else
													
													// Triggers a rebuild so the new header state and
													// label reach the layout.
													mAdapter.notifyDataSetChanged();
												} // end onFocusChange
											}); // end setOnFocusChangeListener
											
											// A tap edits the label only in edit mode. A long
											// press edits it in any mode and consumes the event.
											// Both first clear the selected tile on the start
											// screen.
											folderBorderTopWrapper.setClickable( true );
											
											folderBorderTopWrapper.setOnClickListener( new OnClickListener() {
												@Override
												public void onClick(View view)
												{
													if( isEditMode() )
													{
														mAdapter.getStartScreen().selectEditModeTile( null, null );
														
														folderBorderTopEdit.setVisibility( View.VISIBLE );
														folderBorderTopLabel.setVisibility( View.GONE );
														folderBorderTopDivider.setVisibility( View.GONE );
														folderBorderTopEdit.requestFocus();
													}
												}
											});
											
											folderBorderTopWrapper.setOnLongClickListener( new OnLongClickListener() {
												@Override
												public boolean onLongClick(View view)
												{
													mAdapter.getStartScreen().selectEditModeTile( null, null );
													
													folderBorderTopEdit.setVisibility( View.VISIBLE );
													folderBorderTopLabel.setVisibility( View.GONE );
													folderBorderTopDivider.setVisibility( View.GONE );
													folderBorderTopEdit.requestFocus();
													return true;
												}
											});
											
											// The handlers above never leave all three views
											// visible, so that state marks a header these branches
											// have not yet set up; only then is the label text
											// loaded from the tile. After that, an open editor is
											// left alone in edit mode. Outside edit mode, the
											// editor is hidden and either the label or the divider
											// is shown, depending on whether the label is empty.
											if( folderBorderTopDivider.getVisibility() == View.VISIBLE && folderBorderTopEdit.getVisibility() == View.VISIBLE && folderBorderTopLabel.getVisibility() == View.VISIBLE )
											{
												folderBorderTopEdit.setText( folderTile.getLabel() );
												folderBorderTopEdit.setVisibility( View.GONE );
												folderBorderTopLabel.setText( folderTile.getLabel() );
												
												if( !(folderTile.getLabel().length() > 0) )
													folderBorderTopLabel.setText( R.string.name_folder );
												
												if( !isEditMode() && !(folderTile.getLabel().length() > 0) )
												{
													folderBorderTopLabel.setVisibility( View.GONE );
													folderBorderTopDivider.setVisibility( View.VISIBLE );
												}
												else
												{
													folderBorderTopLabel.setVisibility( View.VISIBLE );
													folderBorderTopDivider.setVisibility( View.GONE );
												}
											}
											else if( isEditMode() )
											{
												if( !(folderBorderTopEdit.getVisibility() == View.VISIBLE) )
												{
													folderBorderTopLabel.setVisibility( View.VISIBLE );
													folderBorderTopDivider.setVisibility( View.GONE );
												}
											}
											else
											{
												folderBorderTopEdit.setVisibility( View.GONE );
												if( folderTile.getLabel().length() > 0 )
												{
													folderBorderTopLabel.setVisibility( View.VISIBLE );
													folderBorderTopDivider.setVisibility( View.GONE );
												}
												else
												{
													folderBorderTopLabel.setVisibility( View.GONE );
													folderBorderTopDivider.setVisibility( View.VISIBLE );
												}
											}
										}
										if( folderBorderBottom != null )
										{
											folderBorderBottom.getLayoutParams().height = mAdapter.getSingleTileSize();
										}// end folderBorderBottom
										
										// Position folder borders
										int folderHeight = getFolderExpandedActualHeight( folderTile );
										// folderHeight, in pixels, is how far the bottom border
										// travels, so it moves between the folder tile and the
										// bottom of the opened area. showExpandedView is set only
										// for expanded folders and decides whether the view is
										// attached at the end.
										boolean showExpandedView = false;
										// The folders_anim preference, default true, can turn off
										// folder animations.
										if( animating )
										{
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
											animating = prefs.getBoolean( "folders_anim", true );
										}
										
										if( folderTile.isExpanded() )
										{
											showExpandedView = true;
											// An expand plays at most once per 600 ms, so
											// back-to-back populate calls do not restart it.
											if( animating && !folderTile.isExpanding() && mLastExpandFolderAnim <= (System.currentTimeMillis()-600) )
											{
												folderTile.setExpanding( true );
												folderTile.setCollapsing( false );
												mLastExpandFolderAnim = System.currentTimeMillis();
												
												// top border slides in from above
												if( folderBorderTop != null )
												{
													AnimationSet borderTopSet = new AnimationSet(true);
													borderTopSet.setInterpolator( new DecelerateInterpolator() );
													
													AlphaAnimation alpha = new AlphaAnimation( 0f, 1f );
													alpha.setDuration(300);
													borderTopSet.addAnimation(alpha);
													
													TranslateAnimation move = new TranslateAnimation( 0, 0, -mAdapter.getSingleTileSize(), 0 );
													move.setDuration(300);
													borderTopSet.addAnimation(move);
													// The top border starts after 110 × 3 = 330 ms, once
													// the bottom border and the tiles are already
													// moving.
													borderTopSet.setStartOffset(Math.round(110d*3d));
													folderBorderTop.startAnimation(borderTopSet);
												}// end if folderBorderTop
												
												// bottom border slides down into place
												if( folderBorderBottom != null )
												{
													AnimationSet borderBottomSet = new AnimationSet(true);
													borderBottomSet.setInterpolator( new DecelerateInterpolator() );
													
													AlphaAnimation alpha = new AlphaAnimation( 0f, 1f );
													alpha.setDuration(300);
													borderBottomSet.addAnimation(alpha);
													
													TranslateAnimation move = new TranslateAnimation( 0, 0, -folderHeight, 0 );
													move.setDuration(300);
													borderBottomSet.addAnimation(move);
													folderBorderBottom.startAnimation(borderBottomSet);
												}// end if folderBorderBottom
												
												if( expandedFolderTiles != null )
												{
													// The sub-tile animations wait for a global layout
													// in which the nested grid has at least as many
													// children as its adapter has tiles; the listener
													// then removes itself.
													expandedFolderTiles.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
													{
														public void onGlobalLayout()
														{
															if( expandedFolderTiles.getChildCount() >= fFolderAdapter.getCount() )
															{
																expandedFolderTiles.getViewTreeObserver().removeOnGlobalLayoutListener(this);
																
																// come from above everything
																for( int i = 0; i < fFolderAdapter.getCount(); i ++ )
																{
																	Tile tileSubFolder = fFolderAdapter.getItem( i );
																	View viewFolderSub = ((TilesGridView)expandedFolderTiles).findTileView( tileSubFolder );
																	if( viewFolderSub != null )
																	{
																		// Each tile starts above by its own row plus the
																		// folder tile's height, in pixels, so it appears to
																		// come out of the folder. Start offsets fall from 75
																		// + 225 = 300 ms for the first tile toward 75 ms.
																		// With 4 tiles, i = 3 gives 75 + 0.25 × 225 ≈ 131
																		// ms.
																		AnimationSet tileSubSet = new AnimationSet(true);
																		tileSubSet.setInterpolator( new DecelerateInterpolator() );
																		
																		AlphaAnimation alphaSub = new AlphaAnimation( 0f, 1f );
																		alphaSub.setDuration(300);
																		tileSubSet.addAnimation(alphaSub);
																		
																		TranslateAnimation moveSub = new TranslateAnimation( 0, 0, -(tileSubFolder.getY()*mAdapter.getSingleTileSize()) - (folderTile.getHeight()*mAdapter.getSingleTileSize()), 0 );
																		moveSub.setDuration(300);
																		tileSubSet.addAnimation(moveSub);
																		
																		tileSubSet.setStartOffset(Math.round( (75d + (((float)(fFolderAdapter.getCount()-i)/fFolderAdapter.getCount())*225d)) ));
																		
																		viewFolderSub.startAnimation(tileSubSet);
																	} // end if viewFolderSub found
																} // end for
															}// end if child count is enough
														} // end onGlobalLayout
													});// end expandedFolderTiles.getViewTreeObserver()
												} // end if expandedFolderTiles != null
											} // end if animating
										} // end if expanded
										else if( !folderTile.isCollapsing() && mLastCollapseFolderAnim <= (System.currentTimeMillis()-400) )
										{
											// A collapse starts only if one is not already running
											// and none began in the last 400 ms. Without
											// animation, the expanded view is removed after the
											// next global layout. The populate window is cancelled
											// so the rebuild from notifyDataSetChanged runs at
											// once, the adapter is told to remeasure, and the
											// collapse callback runs once.
											if( !animating )
											{
												getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
													public void onGlobalLayout() {
														getViewTreeObserver().removeOnGlobalLayoutListener(this);
														
														TilesGridView.this.removeView( _viewFolder );
														
														removeCallbacks( mPopulateQueueRunnable );
														mPopulateQueueRunnable = null;
														mAdapter.setDoMeasure();
														mAdapter.notifyDataSetChanged();
														
														if( mFolderCollapseCallback != null )
														{
															mFolderCollapseCallback.run();
															mFolderCollapseCallback = null;
														}
													}
												});
												
												// Requesting layout brings about the global layout
												// that fires the listener above.
												requestLayout();
											}
											else
											{
												// Marking the tile as collapsing keeps later
												// populates from restarting this animation while it
												// plays.
												folderTile.setCollapsing( true );
												folderTile.setExpanding( false );
												mLastCollapseFolderAnim = System.currentTimeMillis();
												
												// top border slides away upwards
												if( folderBorderTop != null )
												{
													AnimationSet borderTopSet = new AnimationSet(true);
													borderTopSet.setInterpolator( new DecelerateInterpolator() );
													// setFillAfter keeps the borders at their faded,
													// moved end state until the expanded view is
													// removed.
													borderTopSet.setFillAfter( true );
													
													AlphaAnimation alpha = new AlphaAnimation( 1f, 0f );
													alpha.setDuration(200);
													borderTopSet.addAnimation(alpha);
													
													TranslateAnimation move = new TranslateAnimation( 0, 0, 0, -mAdapter.getSingleTileSize() );
													move.setDuration(200);
													borderTopSet.addAnimation(move);
													
													folderBorderTop.startAnimation(borderTopSet);
												}// end if folderBorderTop
												
												// bottom border slides up, then the expanded view is removed
												if( folderBorderBottom != null )
												{
													AnimationSet borderBottomSet = new AnimationSet(true);
													borderBottomSet.setInterpolator( new DecelerateInterpolator() );
													borderBottomSet.setFillAfter( true );
													
													AlphaAnimation alpha = new AlphaAnimation( 1f, 0f );
													alpha.setDuration(200);
													borderBottomSet.addAnimation(alpha);
													
													TranslateAnimation move = new TranslateAnimation( 0, 0, 0, -folderHeight );
													move.setDuration(200);
													// The bottom border waits 100 × 2.2 = 220 ms so the
													// sub-tiles leave first. Its end removes the
													// expanded view by the same steps as the unanimated
													// path.
													borderBottomSet.setStartOffset(Math.round(100d*2.2d));
													borderBottomSet.addAnimation(move);
													final View finalViewFolder = viewFolder;
													
													borderBottomSet.setAnimationListener( new AnimationListener()
													{
														@Override public void onAnimationStart(Animation animation) {}
														
														@Override
														public void onAnimationEnd(Animation animation)
														{
															getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
																public void onGlobalLayout() {
																	getViewTreeObserver().removeOnGlobalLayoutListener(this);
																	
																	TilesGridView.this.removeView( finalViewFolder );
																	
																	removeCallbacks( mPopulateQueueRunnable );
																	mPopulateQueueRunnable = null;
																	mAdapter.setDoMeasure();
																	mAdapter.notifyDataSetChanged();
																	
																	if( mFolderCollapseCallback != null )
																	{
																		mFolderCollapseCallback.run();
																		mFolderCollapseCallback = null;
																	}
																}
															});
															
															requestLayout();
														}
														
														@Override public void onAnimationRepeat(Animation animation) {}
													} ); // end setAnimationListener
													
													folderBorderBottom.startAnimation(borderBottomSet);
												}// end if folderBorderBottom
												
												// away to back of folder
												if( expandedFolderTiles != null )
												{
													// Sub-tiles leave in adapter order: i = 0 starts at
													// 50 ms, and with 4 tiles, i = 3 starts at 50 + 0.75
													// × 150 = 162.5, rounded to 163 ms.
													expandedFolderTiles.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
													{
														public void onGlobalLayout()
														{
															expandedFolderTiles.getViewTreeObserver().removeOnGlobalLayoutListener(this);
															// move away back to folder
															for( int i = 0; i < fFolderAdapter.getCount(); i ++ )
															{
																Tile tileSubFolder = fFolderAdapter.getItem( i );
																View viewFolderSub = ((TilesGridView) expandedFolderTiles).findTileView( tileSubFolder );
																if( viewFolderSub != null )
																{
																	AnimationSet tileSubSet = new AnimationSet(true);
																	tileSubSet.setInterpolator( new DecelerateInterpolator() );
																	tileSubSet.setFillAfter( true );
																	
																	AlphaAnimation alphaSub = new AlphaAnimation( 1f, 0f );
																	alphaSub.setDuration(200);
																	tileSubSet.addAnimation(alphaSub);
																	
																	TranslateAnimation moveSub = new TranslateAnimation( 0, 0, 0, -(tileSubFolder.getY() * mAdapter.getSingleTileSize()) - (folderTile.getHeight() * mAdapter.getSingleTileSize()) );
																	moveSub.setDuration(200);
																	tileSubSet.setStartOffset(Math.round( (50d + (((float)i/fFolderAdapter.getCount())*150d)) ));
																	tileSubSet.addAnimation(moveSub);
																	
																	viewFolderSub.startAnimation(tileSubSet);
																}
															}
														}
													});
												}// end if expandedFolderTiles != null
											} // end if animating
										} // end if !mExpanded && !mCollapsing
										else
										{
											// Reached when a collapse is already running or one
											// began less than 400 ms ago; the expanded view is
											// removed at once and layout requested.
											removeView( viewFolder );
											requestLayout();
										}
										
										// The view is attached last, so its header and nested grid
										// are configured before it joins this grid.
										if( showExpandedView && !(viewFolder.getParent() != null && viewFolder.getParent().equals( this )) )
										{
											if( viewFolder.getParent() != null )
												((ViewGroup)viewFolder.getParent()).removeView( viewFolder );
											addView( viewFolder, new ExpandedTileLayoutParams( folderTile ) );
										}
									} // end if viewFolder != null
								} // end if tile instanceof FolderTile
								
								// Animation in if pinned and ends animation if the case
								if( mAdapter.isNewTile( tile ) )
								{
									// Newly pinned tiles play the pin animation; its end reports
									// the tile back through animatedNewTile.
									Animation anim = AnimationUtils.loadAnimation( getContext(), R.anim.tile_pin );
									anim.setAnimationListener( new AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {}
		
										@Override
										public void onAnimationEnd(Animation animation)
										{
											mAdapter.animatedNewTile( tile );
										}
		
										@Override
										public void onAnimationRepeat(Animation animation) {}
									});
									view.startAnimation( anim );
								}
	
							} // end if view != null
						} // end if tile != null
					}
					catch( Exception e ) { e.printStackTrace(); }
				} // end for
				
				// Animation out if unpinned, then drop empty rows
				for( int index = 0; index < mAdapter.getOldTiles().size(); index ++ )
				{
					try
					{
						// Old tiles are those the adapter has removed. Their views still count as
						// kept children until the unpin animation ends.
						final Tile tile = mAdapter.getOldTiles().get( index );
						final View view = findTileView( tile );
						final View viewFolder = findTileExpandedView( tile );
						
						if( view != null )
						{
							numOfChildViews ++;
							Animation anim = AnimationUtils.loadAnimation( getContext(), R.anim.tile_unpin );
							anim.setAnimationListener( new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
			
								@Override
								public void onAnimationEnd(Animation animation)
								{
									try
									{
										removeView( view );
										if( viewFolder != null )
											removeView( viewFolder );
									}
									catch( Exception e ) {}
									try
										{ mAdapter.animatedOldTile( tile ); }
									catch( Exception e ) {}
									
									new AsyncTask<Void,Void,Boolean>()
									{
										@Override
										protected Boolean doInBackground(Void... params)
										{
											Boolean result;
											try
											{
												result = mAdapter.removeEmptyRows();
											} catch( Exception e ) { result = false; }
											return result;
										}
										@Override
										protected void onPostExecute(Boolean result)
										{
											try
											{
												if( result != null && result )
													mAdapter.notifyDataSetChanged();
											} catch( Exception e ) {}
										}
									}.execute();
								}
			
								@Override
								public void onAnimationRepeat(Animation animation) {}
							});
							view.startAnimation( anim );
						}
						else if( viewFolder != null )
						{
							// An old folder whose tile view is already gone loses its expanded
							// view immediately.
							removeView( viewFolder );
						}
					}
					catch( Exception e ) { e.printStackTrace(); }
				}
				
				// Children at or past the kept count are trimmed from the end of the child list.
				for( int index = getChildCount() - 1; index >= numOfChildViews; index -- )
				{
					removeView( getChildAt( index ) );
				}
			}
			else
				removeAllViews();
			
			// Opens the 600 ms window. When it ends, a populate queued during it is replayed by
			// marking the data as changed and requesting layout.
			mPopulateQueueRunnable = new Runnable()
			{
				public void run()
				{
					mPopulateQueueRunnable = null;
					if( mPopulateQueue )
					{
						mPopulateQueue = false;
						mDataSetChanged = true;
						requestLayout();
					}
				}
			};
			postDelayed( mPopulateQueueRunnable, 600 );
		}
		else
			mPopulateQueue = true;
	}
	
	/**
	 * Builds one TranslateAnimation per distinct start offset, running from the offset back to
	 * zero over 200 ms, and attaches it to every view in that group. When it ends, the group is
	 * removed and each view's end callback runs.
	 */
	private void animateTileViewPositions()
	{
		if( mAnimMove != null && mAnimMove.size() > 0 )
			for( Map.Entry<Point, ArrayList<HashMap<String,Object>>> entry : mAnimMove.entrySet() )
			{
				final ArrayList<HashMap<String,Object>> data = mAnimMove.get( entry.getKey() );
				final Point offsetStart = entry.getKey();
				// Create an animation
				TranslateAnimation translateAnim = new TranslateAnimation( offsetStart.x, 0, offsetStart.y, 0 );
				translateAnim.setDuration(200);
				translateAnim.setInterpolator( new DecelerateInterpolator() );
				
				// Set up animation end callback
				translateAnim.setAnimationListener( new AnimationListener()
				{
					@Override public void onAnimationStart(Animation arg0) {}
					
					@Override
					public void onAnimationEnd(Animation arg0)
					{
						mAnimMove.remove( offsetStart );
						// run all animation end callbacks
						for( HashMap<String,Object> item : data )
						{
							if( item.containsKey( "animationEnd" ) && item.get( "animationEnd" ) instanceof Runnable )
								((Runnable)item.get( "animationEnd" )).run();
						}
					}
					
					@Override public void onAnimationRepeat(Animation arg0) {}
				} ); // end setAnimationListener call

				// Start each animation
				for( HashMap<String,Object> item : data )
				{
					// setAnimation only attaches the animation; the single start call below starts
					// it for the whole group.
					if( item.containsKey( "view" ) && item.get( "view" ) instanceof View )
						((View)item.get( "view" )).setAnimation( translateAnim );
				}
				translateAnim.start();
			}
		// Each move is animated once: a later layout must not start it again
		if( mAnimMove != null )
			mAnimMove.clear();
	}
	
	/**
	 * The height covers the lowest tile, current or being unpinned, plus the rows opened by
	 * expanded folders above it. For example, with 100 px cells, a bottom tile at row 4 that is 2
	 * rows tall gives 400 + 200 = 600 px. In edit mode with 4 columns and scale 0.8, the offset
	 * grows by (200 - 100) × 0.1 = 10 px, giving 610.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = mTotalHeight;
		if( mAdapter != null && (!mHasMeasured || mAdapter.shouldDoMeasure()) )
		{
			height = 0;
			SparseIntArray spaceForExpandedFolders = getSpaceForExpandedFolders();
			int actualWidth = mAdapter.getNumTileColumns() * mAdapter.getSingleTileSize();
			
			Tile bottomTile = mAdapter.getBottomTile();
			if( mAdapter.getCount()+mAdapter.getOldTiles().size() > 0 )
			{
				try
				{
					Tile oldTile = null;
					if( mAdapter.getOldTiles().size() > 0 )
						oldTile = mAdapter.getOldTiles().get( mAdapter.getOldTiles().size()-1 );
					if( oldTile != null && ( bottomTile == null || (oldTile.getY()+oldTile.getHeight()) > (bottomTile.getY()+bottomTile.getHeight())) )
						bottomTile = oldTile;
					
					int posY = bottomTile.getY();
					Rect posRect = bottomTile.getRect( mAdapter.getNumTileColumns() );
					// Adds the opened rows keyed at every row up to and including the tile's
					// bottom row, in grid units.
					for( int y = 0; y <= posRect.bottom; y++ )
						posY += spaceForExpandedFolders.get( y );
					
					int actualPosY = posY * mAdapter.getSingleTileSize();
					int actualHeight = bottomTile.getHeight() * mAdapter.getSingleTileSize();
					if( isEditMode() || mEditModeAnimating )
						actualPosY = (int)(actualPosY + (float)((actualWidth/2)-(actualHeight/2)) * ((1f-mEditModeScale)/2f) );
					
					height = actualPosY + actualHeight;
				} catch( Exception e ) { e.printStackTrace(); }
			}
			
			if( height < 0 ) height = 0;
			// Cached until the adapter changes or asks for a new measure.
			mTotalHeight = height;
			mHasMeasured = true;
			mAdapter.setDoMeasure( false );
			
			// A dragged tile that this adapter does not hold gets room below the bottom tile, or
			// from row 0 when there is none. The height of the adapter's empty rows, scaled in
			// edit mode, is then subtracted. Grids that do not reserve this room, such as nested
			// folder grids, are made at least one tile row tall instead.
			if( mIncludeDraggingTileHeight )
			{
				Tile draggingTile = mAdapter.getStartScreen().getDraggingTile();
				if( mAdapter.contains( draggingTile ) )
					draggingTile = null;
				if( draggingTile != null )
				{
					int posY = 0;
					if( bottomTile != null )
					{
						posY = bottomTile.getY() + bottomTile.getHeight();
						Rect posRect = bottomTile.getRect( mAdapter.getNumTileColumns() );
						for( int y = 0; y <= posRect.bottom; y++ )
							posY += spaceForExpandedFolders.get( y );
					}
					int actualPosY = (posY * mAdapter.getSingleTileSize());
					int actualHeight = (draggingTile.getHeight() * mAdapter.getSingleTileSize());
					
					if( isEditMode() || mEditModeAnimating )
						actualPosY = (int)(actualPosY + (float)((actualWidth/2)-(actualHeight/2)) * ((1f-mEditModeScale)/2f) );
					
					height = actualPosY + actualHeight;
					
					ArrayList<Integer> emptyRows = mAdapter.getEmptyRows();
					actualHeight = emptyRows.size()*mAdapter.getSingleTileSize();
					if( isEditMode() || mEditModeAnimating )
						actualHeight = (int)((float)(actualHeight) * mEditModeScale );
					height -= actualHeight;
				}
			}
			else if( height < mAdapter.getSingleTileSize() )
				height = mAdapter.getSingleTileSize();
		}
		
		setMeasuredDimension( getDefaultSize( getSuggestedMinimumWidth(), widthMeasureSpec ), height );
	}
	
	/**
	 * Rebuilds the children if the data changed, then measures and places every child at its pixel
	 * rectangle. Tile views get their edit-mode scale, alpha, wobble and buttons, and nested
	 * folder grids receive this grid's edit state. Queued move animations start last.
	 * mLayoutInProgress brackets populate, so requestLayout can defer data changes raised inside
	 * it.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Repopulate the child views if the data set changed
		final boolean fDataSetChanged = mDataSetChanged;
		if( mDataSetChanged )
		{
			mDataSetChanged = false;
			mLayoutInProgress = true;
			populate();
			mLayoutInProgress = false;
		}
		
		int actualWidth = mAdapter.getNumTileColumns() * mAdapter.getSingleTileSize();
		int offsetDueToExactWidth = ((getMeasuredWidth() - actualWidth ) / 2);
		SparseIntArray spaceForExpandedFolders = getSpaceForExpandedFolders();
		
		final Tile selectedTile = getSelectedEditModeTile();
		View draggingOverlay = null;
		final Tile hoveringOverTile = getDragHoveringOverTile();
		for( int i = 0; i < getChildCount(); i++ )
		{
			try
			{
				View child = getChildAt( i );
				if( child.getLayoutParams() instanceof TileLayoutParams )
				{
					Tile tile = ((TileLayoutParams)child.getLayoutParams()).getTile();
					if( tile != null )
					{
						int posX, posY, width, height;
						Rect posRect = tile.getRect( mAdapter.getNumTileColumns() );
						if( child.getLayoutParams() instanceof ExpandedTileLayoutParams )
						{
							// A button space of 0 gives the folder tile's own rectangle. The
							// expanded view is placed at full width directly beneath its bottom
							// edge.
							getActualTilePosition( posRect, spaceForExpandedFolders, mAdapter.getSingleTileSize(), mAdapter.getNumTileColumns(), isEditMode(), mEditModeAnimating, mEditModeScale, 0 );
							
							posX = offsetDueToExactWidth;
							posY = posRect.bottom;
							
							width = (mAdapter.getSingleTileSize()*mAdapter.getNumTileColumns());
							height = getFolderExpandedActualHeight( (FolderTile)tile );
							
							// If this expanded tile is a folder, set proper edit mode modes
							ViewGroup expandedFolderTiles = (ViewGroup)child.findViewById( R.id.expandedFolderTiles );
							// Nested grids mirror this grid's edit state. Edit mode is started or
							// ended there without animation or relayout, and the selected tile is
							// passed down whenever the two differ. The current scale, alpha and
							// animation flags are copied so that both grids shrink in step.
							if( expandedFolderTiles != null )
							{
								((TilesGridView)expandedFolderTiles).mIncludeDraggingTileHeight = false;
								if( isEditMode() )
								{
									if( !((TilesGridView)expandedFolderTiles).isEditMode() )
										((TilesGridView)expandedFolderTiles).startEditMode( selectedTile, false, mEditModeAlpha != 1f, false );
									else if( ((TilesGridView)expandedFolderTiles).getSelectedEditModeTile() == null && selectedTile != null || 
											((TilesGridView)expandedFolderTiles).getSelectedEditModeTile() != null && selectedTile == null || 
											((TilesGridView)expandedFolderTiles).getSelectedEditModeTile() != null && !((TilesGridView)expandedFolderTiles).getSelectedEditModeTile().equals( selectedTile ) || 
											selectedTile != null && !selectedTile.equals( ((TilesGridView)expandedFolderTiles).getSelectedEditModeTile() ) )
										((TilesGridView)expandedFolderTiles).selectEditModeTile( selectedTile );
								}
								else if( ((TilesGridView)expandedFolderTiles).isEditMode() )
									((TilesGridView)expandedFolderTiles).endEditMode( false, false );
								
								((TilesGridView)expandedFolderTiles).mEditModeAnimating = mEditModeAnimating;
								((TilesGridView)expandedFolderTiles).mEditModeAlpha = mEditModeAlpha;
								((TilesGridView)expandedFolderTiles).mEditModeScale = mEditModeScale;
								((TilesGridView)expandedFolderTiles).mEditModeAnimation = mEditModeAnimation;
							}
						}
						else
						{
							// The selected tile's view is raised above its neighbours after the
							// loop.
							if( isEditMode() )
							{
								if( tile.equals( selectedTile ) )
								{
									draggingOverlay = child;
								}
							}
							
							// Tiles are placed with the edit-mode button space around them, so the
							// unpin and resize buttons fit inside the view's bounds.
							getActualTilePosition( posRect, spaceForExpandedFolders, mAdapter.getSingleTileSize(), mAdapter.getNumTileColumns(), isEditMode(), mEditModeAnimating, mEditModeScale,
										getContext().getResources().getDimensionPixelSize( R.dimen.tile_edit_mode_button_space ) );
							
							posX = posRect.left + offsetDueToExactWidth;
							posY = posRect.top;
							
							width = posRect.width();
							height = posRect.height();
							
							// Set edit mode modes
							boolean selected = false;
							boolean showUnpinButton = false;
							boolean showResizeButton = false;
							boolean hovering = false;
							if( isEditMode() )
							{
								selected = selectedTile != null && selectedTile.equals( tile );
								hovering = hoveringOverTile != null && hoveringOverTile.equals( tile );
								if( selected )
								{
									showUnpinButton = tile.canUnpin();
									showResizeButton = tile.canResize();
								}
							}
							
							// Selected or hovered tiles shrink a third as much and stay opaque: a
							// scale of 0.8 gives 1 - 0.2 / 3 ≈ 0.933.
							float scale = mEditModeScale;
							float alpha = mEditModeAlpha;
							if( !isEditMode() && !mEditModeAnimating )
							{
								scale = 1f;
								alpha = 1f;
							}
							else if( selected || hovering )
							{
								scale = 1f - ((1f-mEditModeScale)/3f);
								alpha = 1f;
							}
									
							// Animation!
							View wrapperTile = child.findViewById( R.id.tileWrapper );
							// Unselected tiles in settled edit mode wobble, with a new wobble
							// started only when none is running. Otherwise the wobble is cancelled
							// on an edit-mode toggle, or on a selected tile that is neither being
							// pinned nor unpinned.
							if( !mEditModeAnimating && isEditMode() && !selected && !hovering && mEditModeAnimation )
							{
								if( wrapperTile.getAnimation() != null )
								{
									if( wrapperTile.getAnimation().hasEnded() )
										playEditModeAnimation( child, 0f, 0f );
								}
								else
									playEditModeAnimation( child, 0f, 0f );
							}
							else if( mEditModeAnimation && wrapperTile.getAnimation() != null && ( mLastEditMode != isEditMode() || ( isEditMode() && selected && !mAdapter.isNewTile( tile ) && !mAdapter.getOldTiles().contains( tile ) ) ) )
							{
								wrapperTile.getAnimation().cancel();
								wrapperTile.setAnimation( null );
							}
							
							// Set Scale
							if( tile.getScaleX() != scale || tile.getScaleY() != scale || tile.getAlpha() != alpha )
							{
								// After a rebuild, a change of scale is animated. The view already
								// has the new scale, so starting at old / new (for example 1 / 0.8
								// = 1.25) shows the old size, and the animation ends at 1. The
								// tile stores its scale and alpha so that later passes react only
								// to changes.
								if( !mEditModeAnimating && fDataSetChanged )
								{
									if( child.getAnimation() == null )
									{
										ScaleAnimation scaleAnim = new ScaleAnimation( tile.getScaleX()/scale, 1f, tile.getScaleY()/scale, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f );
										scaleAnim.setDuration(200);
										final View fChild = child;
										AlphaAnimation alphaAnim = new AlphaAnimation( tile.getAlpha()/alpha, 1f );
										alphaAnim.setDuration(200);
										AnimationSet set = new AnimationSet(true);
										set.setInterpolator( new DecelerateInterpolator() );
										set.addAnimation(scaleAnim);
										set.addAnimation(alphaAnim);
										set.setAnimationListener( new AnimationListener()
										{
											@Override public void onAnimationStart(Animation animation) {}
											
											@Override
											public void onAnimationEnd(Animation animation)
											{
												Tile tile = fChild.getLayoutParams() instanceof TileLayoutParams ? ((TileLayoutParams)fChild.getLayoutParams()).getTile() : null;
												boolean selected = getSelectedEditModeTile() != null && getSelectedEditModeTile().equals( tile );
												boolean hovering = isEditMode() && getDragHoveringOverTile() != null && getDragHoveringOverTile().equals( tile );
												if( isEditMode() && !mEditModeAnimating && !selected && !hovering && mEditModeAnimation )
													playEditModeAnimation( fChild, 0f, 0f );
											}
											
											@Override public void onAnimationRepeat(Animation animation) {}
										});
										child.startAnimation( set );
									}
								}
								tile.setScaleX( scale );
								tile.setScaleY( scale );
								tile.setAlpha( alpha );
							} // end if tile scale or alpha changed
							
							// Set on the view directly, whether or not the data changed or an
							// animation ran.
							if( child.getScaleX() != scale || child.getScaleY() != scale || child.getAlpha() != alpha )
							{
								child.setScaleX( scale );
								child.setScaleY( scale );
								child.setAlpha( alpha );
							}
							
							// =====================
							// Unpin and Resize Buttons
							// =====================
							ImageButton unpinTileButton = (ImageButton)child.findViewById( R.id.unpinTileButton );
							ImageButton resizeTileButton = (ImageButton)child.findViewById( R.id.resizeTileButton );
							
							if( unpinTileButton != null )
								if( showUnpinButton )
									unpinTileButton.setVisibility( View.VISIBLE );
								else
									unpinTileButton.setVisibility( View.GONE );
							
							if( resizeTileButton != null )
								if( showResizeButton )
									resizeTileButton.setVisibility( View.VISIBLE );
								else
									resizeTileButton.setVisibility( View.GONE );
						} // end if not expanded folder tile
						
						// OR-ing EXACTLY into the pixel size gives an exact measure spec for any
						// size that fits in the spec's size bits.
						child.measure( MeasureSpec.EXACTLY | width, MeasureSpec.EXACTLY | height );
						child.layout( posX, posY, posX+width, posY+height );
					} // end if TileLayoutParams tile != null
				} // end if TileLayoutParams
			} catch( Exception e ) { e.printStackTrace(); }
		} // end for
		// Runs after every child has been placed, so each slide starts at the old position through
		// its offset and ends at the new one.
		animateTileViewPositions();
		
		if( draggingOverlay != null )
			draggingOverlay.bringToFront();
		
		// Recorded for the toggle check in the next pass.
		mLastEditMode = isEditMode();
		invalidate();
		
		// A data change deferred during populate is replayed here as a fresh rebuild.
		if( mLayoutQueued )
		{
			mLayoutQueued = false;
			mDataSetChanged = true;
			requestLayout();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Exceptions thrown while drawing children are printed rather than thrown.
		try
		{
			super.dispatchDraw( canvas );
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * Shifts a grid-unit rectangle down by every expanded-folder space keyed at a row above its
	 * bottom edge. For example, a space of 5 at row 3 moves a tile spanning rows 2 to 4 (bottom 4)
	 * down by 5, while a tile with bottom 3 stays where it is.
	 */
	public static void addSpaceForExpandedFoldersToRect( Rect rect, SparseIntArray spaceForExpandedFolders )
	{
		if( spaceForExpandedFolders != null )
			for( int y = 0; y < rect.bottom; y++ )
			{
				int spaceToAdd = spaceForExpandedFolders.get( y );
				if( spaceToAdd > 0 )
				{
					rect.top += spaceToAdd;
					rect.bottom += spaceToAdd;
				}
			}
	}
	
	/**
	 * Variant without expanded-folder spacing, for rectangles the caller has already shifted.
	 */
	public static void getActualTilePosition( Rect rect, int singleTileSize, int numTileColumns, boolean isEditMode, boolean editModeAnimating, float editModeScale, int editModeButtonSpace )
	{
		getActualTilePosition( rect, null, singleTileSize, numTileColumns, isEditMode, editModeAnimating, editModeScale, editModeButtonSpace );
	}
	
	/**
	 * Converts a grid-unit rectangle in place into pixels, padded by editModeButtonSpace on every
	 * side; a width of 0 means the full grid width. In edit mode, the position is pulled toward
	 * the centre by (1 - scale) / 2. With 4 columns of 100 px, no padding and scale 0.8, a 1x1
	 * tile at column 0 gets posX = (200 - 50) × 0.1 = 15. The vertical pull depends on the grid
	 * width and the tile's height, not on its row.
	 */
	public static void getActualTilePosition( Rect rect, SparseIntArray spaceForExpandedFolders, int singleTileSize, int numTileColumns, boolean isEditMode, boolean editModeAnimating, float editModeScale, int editModeButtonSpace )
	{
		if( spaceForExpandedFolders != null )
			addSpaceForExpandedFoldersToRect( rect, spaceForExpandedFolders );
		
		int actualWidth = numTileColumns * singleTileSize;
		
		int posX = (rect.left * singleTileSize) - editModeButtonSpace;
		int posY = (rect.top * singleTileSize) - editModeButtonSpace;
		int width = (rect.width() * singleTileSize) + (editModeButtonSpace*2);
		if( rect.width() == 0 )
			width = (numTileColumns * singleTileSize) + (editModeButtonSpace*2);
		int height = (rect.height() * singleTileSize) + (editModeButtonSpace*2);
		
		if( isEditMode || editModeAnimating )
		{
			posX = (int)(posX + (float)((actualWidth/2)-(posX+(width/2))) * ((1f-editModeScale)/2f) );
			posY = (int)(posY + (float)((actualWidth/2)-(height/2)) * ((1f-editModeScale)/2f) );
		}
		
		rect.left = posX;
		rect.top = posY;
		rect.right = posX + width;
		rect.bottom = posY + height;
	}
	
	/**
	 * Maps a pixel position back to a cell, with no edit-mode shift: the padding is added back and
	 * the result rounded to the nearest cell. For example, x = 95 with padding 10 and 100 px cells
	 * gives column round(1.05) = 1.
	 */
	public static Point convertFromActualTilePosition( int x, int y, int singleTileSize, int editModeButtonSpace )
	{
		int posX = Math.round(((float)x + editModeButtonSpace)/singleTileSize);
		int posY = Math.round(((float)y + editModeButtonSpace)/singleTileSize);
		
		return new Point( posX, posY );
	}
	
	// ===================
	// Get space needed for expanded folders
	// ===================
	public SparseIntArray getSpaceForExpandedFolders()
	{
		// Maps each folder's bottom row to the number of grid rows that must open beneath it, for
		// folders that are expanded or still show an expanded view. The folder's expanded height
		// grows by how far the tallest tile crossing that row reaches above it. For example, an
		// expanded height of 4 at row 3 plus a 2-row tile spanning rows 2 to 4 gives 4 + 1 = 5.
		// For each row, the largest value is kept.
		SparseIntArray result = new SparseIntArray();
		for( int index = 0; index < mAdapter.getCount(); index ++ )
		{
			Tile tile = mAdapter.getItem( index );
			if( tile instanceof FolderTile && (((FolderTile)tile).isExpanded() || findTileExpandedView( tile ) != null) )
			{
				int y = tile.getRect( mAdapter.getNumTileColumns() ).bottom;
				int expandedHeight = getFolderExpandedHeight( (FolderTile)tile );
				
				int folderExpandedHeight = result.get( y );
				// The scan starts one row's worth of items back and stops at the first tile
				// starting at or below the row, so it depends on the adapter order following the
				// grid.
				int prevItem = index - mAdapter.getNumTileColumns();
				if( prevItem < 0 )
					prevItem = 0;
				
				int largestSubHeight = 0;
				
				for( int checkIndex = prevItem; checkIndex < mAdapter.getCount(); checkIndex ++ )
				{
					Tile checkTile = mAdapter.getItem( checkIndex );
					Rect checkRect = checkTile.getRect( mAdapter.getNumTileColumns() );
					
					if( checkRect.top < y && checkRect.bottom > y )
					{
						if( largestSubHeight < y - checkRect.top )
							largestSubHeight = y - checkRect.top;
					}
					else if( checkRect.top >= y )
						break;
				}
				
				expandedHeight += largestSubHeight;
				
				if( expandedHeight > folderExpandedHeight )
					result.put( y, expandedHeight );
			}
		}
		return result;
	}
	
	// ===================
	// Expanded folder height in tile rows
	// ===================
	protected int getFolderExpandedHeight(FolderTile tile)
	{
		// Rows an expanded folder needs: two for the borders plus the bottom of its contents, and
		// at least 3. For example, a bottom tile at row 1 that is 2 rows tall gives 2 + 3 = 5; an
		// empty folder gives 3.
		int expandedHeight = 0;
		TilesGridAdapter folderAdapter = tile.getAdapter();
		if( folderAdapter == null || folderAdapter.getStartScreen() == null || !folderAdapter.getStartScreen().equals( mAdapter.getStartScreen() ) )
			folderAdapter = tile.createAdapter( mAdapter.getStartScreen(), mAdapter.getNumTileColumns(), mAdapter.getSingleTileSize() );
		
		expandedHeight += 2;
		if( folderAdapter.getCount()+folderAdapter.getOldTiles().size() > 0 )
		{
			try
			{
				// === get bottom tile posY ===
				Tile bottomTile = folderAdapter.getBottomTile();
				
				// Use the last removed tile if it reaches further down
				Tile oldTile = null;
				if( folderAdapter.getOldTiles().size() > 0 )
					oldTile = folderAdapter.getOldTiles().get( folderAdapter.getOldTiles().size()-1 );
				if( oldTile != null && ( bottomTile == null || (oldTile.getY()+oldTile.getHeight()) > (bottomTile.getY()+bottomTile.getHeight())) )
					bottomTile = oldTile;
				
				int posY = bottomTile.getY();
				int height = bottomTile.getHeight();
				
				expandedHeight += (posY + height);
			} catch( Exception e ) { e.printStackTrace(); }
		}
		
		if( expandedHeight < 3 )
			expandedHeight = 3;
		
		return expandedHeight;
	}
	
	// ===================
	// Expanded folder height in pixels
	// ===================
	protected int getFolderExpandedActualHeight(FolderTile tile)
	{
		// Pixel version: two tile rows for the borders plus the padded, edit-mode-shifted bottom
		// of the contents, and at least three rows. For example, with 100 px cells, padding 10,
		// and a bottom tile at row 1 that is 2 rows tall, outside edit mode: 200 + 90 + 220 = 510.
		int actualHeight = 0;
		
		TilesGridAdapter folderAdapter = tile.getAdapter();
		if( folderAdapter == null || folderAdapter.getStartScreen() == null || !folderAdapter.getStartScreen().equals( mAdapter.getStartScreen() ) )
			folderAdapter = tile.createAdapter( mAdapter.getStartScreen(), mAdapter.getNumTileColumns(), mAdapter.getSingleTileSize() );
		
		int editModeButtonSpace = getContext().getResources().getDimensionPixelSize( R.dimen.tile_edit_mode_button_space );
		int actualWidth = folderAdapter.getNumTileColumns() * folderAdapter.getSingleTileSize();
		
		actualHeight += folderAdapter.getSingleTileSize() * 2;
		if( folderAdapter.getCount()+folderAdapter.getOldTiles().size() > 0 )
		{
			try
			{
				// === get bottom tile posY ===
				Tile bottomTile = folderAdapter.getBottomTile();
				
				// Use the last removed tile if it reaches further down
				Tile oldTile = null;
				if( folderAdapter.getOldTiles().size() > 0 )
					oldTile = folderAdapter.getOldTiles().get( folderAdapter.getOldTiles().size()-1 );
				if( oldTile != null && ( bottomTile == null || (oldTile.getY()+oldTile.getHeight()) > (bottomTile.getY()+bottomTile.getHeight())) )
					bottomTile = oldTile;
				
				int posY = (bottomTile.getY() * folderAdapter.getSingleTileSize()) - editModeButtonSpace;
				int height = (bottomTile.getHeight() * folderAdapter.getSingleTileSize()) + (editModeButtonSpace*2);
				
				if( isEditMode() || mEditModeAnimating )
					posY = (int)(posY + (float)((actualWidth/2)-(height/2)) * ((1f-mEditModeScale)/2f) );
				
				actualHeight += posY + height;
			} catch( Exception e ) { e.printStackTrace(); }
		}
		
		if( actualHeight < folderAdapter.getSingleTileSize() * 3 )
			actualHeight = folderAdapter.getSingleTileSize() * 3;
		
		return actualHeight;
	}
	
	/**
	 * Holds a callback for the next folder collapse only; a later call replaces it.
	 */
	public void setFolderCollapseCallback( Runnable callback )
	{
		mFolderCollapseCallback = callback;
	}
	
	public void setOnItemClickListener( OnItemClickListener listener )
	{
		mOnItemClickListener = listener;
	}
	
	public OnItemClickListener getOnItemClickListener()
	{
		return mOnItemClickListener;
	}
	
	public void setOnItemLongClickListener( OnItemLongClickListener listener )
	{
		mOnItemLongClickListener = listener;
	}
	
	public OnItemLongClickListener getOnItemLongClickListener()
	{
		return mOnItemLongClickListener;
	}
	
	public void setOnItemUnpinListener( OnItemClickListener listener )
	{
		mOnItemUnpinListener = listener;
	}
	
	public OnItemClickListener getOnItemUnpinListener()
	{
		return mOnItemUnpinListener;
	}
	
	public void setOnItemResizeListener( OnItemClickListener listener )
	{
		mOnItemResizeListener = listener;
	}
	
	public OnItemClickListener getOnItemResizeListener()
	{
		return mOnItemResizeListener;
	}
	
	public boolean isEditMode()
	{
		return mEditMode;
	}
	
	public Tile getSelectedEditModeTile()
	{
		return mEditModeSelectedTile;
	}
	
	public void selectEditModeTile( Tile tile )
	{
		// Outside edit mode the selection is cleared instead.
		if( isEditMode() )
			mEditModeSelectedTile = tile;
		else
			mEditModeSelectedTile = null;
		requestLayout();
	}
	
	public Tile getDragHoveringOverTile()
	{
		return mDragHoveringOver;
	}
	
	public void setDragHoveringOverTile( Tile tile )
	{
		mDragHoveringOver = tile;
		// The layout request goes through the activity's runOnUiThread; without an activity, only
		// the field changes.
		if( mAdapter != null && mAdapter.getStartScreen() != null && mAdapter.getStartScreen().getActivity() != null )
			mAdapter.getStartScreen().getActivity().runOnUiThread( new Runnable() { public void run()
			{
				requestLayout();
			}});
	}
	
	/**
	 * Animates mEditModeScale, and mEditModeAlpha when alpha is set, from their current values to
	 * the edit-mode targets or back to 1. Only the scale updates request layout; alpha changes are
	 * picked up by those same layouts. A running set is cancelled first, and mEditModeAnimating
	 * follows the set's lifetime.
	 */
	public void animateEditMode( int duration, boolean alpha )
	{
		float newScale = 1f;
		float newAlpha = 1f;
		if( isEditMode() )
		{
			newScale = TilesGridView.EDIT_MODE_SCALE;
			if( alpha )
				newAlpha = TilesGridView.EDIT_MODE_ALPHA;
		}
		
		ValueAnimator pinnedTilesScale = ValueAnimator.ofFloat( mEditModeScale, newScale );
		pinnedTilesScale.setDuration( duration );
		pinnedTilesScale.setInterpolator( new DecelerateInterpolator() );
		pinnedTilesScale.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate( ValueAnimator valueAnimator )
			{
				mEditModeScale = (Float)valueAnimator.getAnimatedValue();
				requestLayout();
			}
		});
		
		if( mEditModeAnim != null )
			mEditModeAnim.cancel();
		
		mEditModeAnim = new AnimatorSet();
		mEditModeAnim.addListener( new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator)
				{ mEditModeAnimating = true; }

			@Override
			public void onAnimationEnd(Animator animator)
				{ mEditModeAnimating = false; }

			@Override
			public void onAnimationCancel(Animator animator)
				{ mEditModeAnimating = false; }

			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		
		AnimatorSet.Builder animatorBuilder = mEditModeAnim.play( pinnedTilesScale );
		if( alpha )
		{
			ValueAnimator pinnedTilesAlpha = ValueAnimator.ofFloat( mEditModeAlpha, newAlpha );
			pinnedTilesAlpha.setDuration( duration );
			pinnedTilesAlpha.setInterpolator( new DecelerateInterpolator() );
			pinnedTilesAlpha.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate( ValueAnimator valueAnimator )
				{
					mEditModeAlpha = (Float)valueAnimator.getAnimatedValue();
				}
			});
			
			animatorBuilder.with( pinnedTilesAlpha );
		}
		else
		{
			// Without the alpha animation, tiles become fully opaque at once.
			mEditModeAlpha = 1;
		}
		mEditModeAnim.start();
	}
	
	public void startEditMode( Tile selectedTile, boolean animate, boolean alpha )
	{
		startEditMode( selectedTile, animate, alpha, true );
	}
	
	/**
	 * Enters edit mode with the given tile selected. When animated, the adapter is notified so the
	 * grid rebuilds, and scale and alpha animate over 200 ms. Otherwise the targets are set at
	 * once, and a rebuild or layout happens only when requestLayout is true. Parent grids pass
	 * false for their nested grids.
	 */
	public void startEditMode( Tile selectedTile, boolean animate, boolean alpha, boolean requestLayout )
	{
		mEditMode = true;
		if( isEditMode() )
			mEditModeSelectedTile = selectedTile;
		else
			mEditModeSelectedTile = null;
		
		if( animate )
		{
			if( mAdapter != null )
				mAdapter.notifyDataSetChanged();
			animateEditMode( 200, alpha );
		}
		else
		{
			mEditModeScale = TilesGridView.EDIT_MODE_SCALE;
			if( alpha )
				mEditModeAlpha = TilesGridView.EDIT_MODE_ALPHA;
			else
				mEditModeAlpha = 1;
			
			if( requestLayout )
			{
				if( mAdapter != null )
					mAdapter.notifyDataSetChanged();
				else
					requestLayout();
			}
		}
	}
	
	public void endEditMode()
	{
		endEditMode( true );
	}
	
	public void endEditMode( boolean animate )
	{
		endEditMode( animate, true );
	}
	
	/**
	 * Clearing focus on the folder label editors runs their focus listener, which hides the
	 * keyboard and saves the label. When animated, scale and alpha return to 1 over 100 ms;
	 * otherwise they are set to 1 at once.
	 */
	private void endEditMode( boolean animate, boolean requestLayout )
	{
		mEditMode = false;
		
		for( int index = 0; index < getChildCount(); index ++ )
		{
			try
			{
				View view = getChildAt( index );
				if( view.getLayoutParams() instanceof ExpandedTileLayoutParams )
				{
					EditText editFolderLabel = (EditText)view.findViewById( R.id.folderBorderTopEditLabel );
					if( editFolderLabel != null )
						editFolderLabel.clearFocus();
				}
			}
			catch( Exception e ) { e.printStackTrace(); }
		}
		
		if( animate )
		{
			if( mAdapter != null )
				mAdapter.notifyDataSetChanged();
			animateEditMode( 100, true );
		}
		else
		{
			mEditModeScale = 1;
			mEditModeAlpha = 1;
			if( requestLayout )
			{
				if( mAdapter != null )
					mAdapter.notifyDataSetChanged();
				else
					requestLayout();
			}
		}
	}

	public void setEditModeAnimation( boolean editModeAnimation )
	{
		mEditModeAnimation = editModeAnimation;
		requestLayout();
	}
	
	/**
	 * Wobbles the tile's inner wrapper toward a random offset within a tenth of a cell each way
	 * (±10 px for 100 px cells), over 1 to 2 seconds. Each run starts where the previous one
	 * ended, and the wobble chains itself while the tile is in settled edit mode, unselected and
	 * not hovered.
	 */
	protected void playEditModeAnimation( final View view, float fromX, float fromY )
	{
		final View wrapperTile = view.findViewById( R.id.tileWrapper );
		final float translateX = (float)((Math.random()*2)-1) * (mAdapter.getSingleTileSize()/10);
		final float translateY = (float)((Math.random()*2)-1) * (mAdapter.getSingleTileSize()/10);
		TranslateAnimation translateAnim = new TranslateAnimation( fromX, translateX, fromY, translateY );
		translateAnim.setDuration( Math.round( (Math.random()*1000)+1000 ) );
		translateAnim.setInterpolator( new AccelerateDecelerateInterpolator() );
		translateAnim.setFillAfter( false );
		translateAnim.setAnimationListener( new AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				Tile tile = view.getLayoutParams() instanceof TileLayoutParams ? ((TileLayoutParams)view.getLayoutParams()).getTile() : null;
				boolean selected = getSelectedEditModeTile() != null && getSelectedEditModeTile().equals( tile );
				boolean hovering = isEditMode() && getDragHoveringOverTile() != null && getDragHoveringOverTile().equals( tile );
				if( isEditMode() && !mEditModeAnimating && !selected && !hovering && mEditModeAnimation )
					playEditModeAnimation( view, translateX, translateY );
			}
			
			@Override public void onAnimationRepeat(Animation animation) {}
		});
		wrapperTile.startAnimation( translateAnim );
	}
	
	/**
	 * Marks a child as a tile's view and records which tile it shows; layout and lookups read the
	 * tile from here.
	 */
	public class TileLayoutParams extends ViewGroup.LayoutParams
	{
		private int width = WRAP_CONTENT, height = WRAP_CONTENT;
		private Tile mTile;
		
		public TileLayoutParams( Tile tile )
		{
			super( WRAP_CONTENT, WRAP_CONTENT );
			mTile = tile;
		}
		
		public Tile getTile()
		{
			return mTile;
		}
		
		public void setTile( Tile tile )
		{
			mTile = tile;
		}
	}
	
	/**
	 * Marks a folder's expanded content view. Because it extends TileLayoutParams, any check for
	 * it must come before a plain TileLayoutParams check.
	 */
	public class ExpandedTileLayoutParams extends TileLayoutParams
	{
		public ExpandedTileLayoutParams( Tile tile )
		{
			super( tile );
		}
	}
	
	/**
	 * folderPosition is -1 for top-level tiles and the folder's adapter index for tiles inside an
	 * expanded folder; position is the index in that tile's own adapter.
	 */
	public interface OnItemClickListener
	{
		public void onItemClick( TilesGridView parent, View view, int folderPosition, int position, long id );
	}
	
	/**
	 * Returning true consumes the long press.
	 */
	public interface OnItemLongClickListener
	{
		public boolean onItemLongClick( TilesGridView parent, View view, int folderPosition, int position, long id );
	}
}
