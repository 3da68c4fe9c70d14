/*
 * Shows a grid of contact photos on a start-screen tile and, once per gap interval, slides one new
 * photo in from a random edge, pushing a row or a column along by one cell. updateView picks the
 * contacts and loads their photos on a background task. updateViewContacts then lays the photos
 * out on the UI thread, shifts the shared visible list in place and starts the slide. When the
 * slide ends, it calls itself again to lay out the shifted list. mUpdatingView stops a second
 * refresh from starting while one is pending, and mVisibleContacts, mNewVisibleContact and
 * mLastChange carry state from one refresh to the next.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.LiveTileAnimationInterpolator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LiveTileContacts extends LiveTile {

	private Random mRandom = new Random();
	/**
	 * Contacts now on the grid, in row-major order, each map carrying its decoded bitmap under
	 * "image"; null until the first load, and rebuilt when the grid size no longer matches.
	 */
	private ArrayList<HashMap<String, Object>> mVisibleContacts = null;
	/**
	 * Set by the background task when a contact is to slide in; updateViewContacts consumes it and
	 * clears it.
	 */
	private HashMap<String, Object> mNewVisibleContact = null;
	/**
	 * Time in milliseconds of the last slide; it is written to the parcel so a restored tile keeps
	 * it.
	 */
	private long mLastChange = 0;
	private boolean mUpdatingView = false;

	/**
	 * Pool of contacts, each read by its "_id" key as a Long; it is not written to the parcel, so
	 * an instance built from a parcel has none until setContacts is called.
	 */
	private ArrayList<HashMap<String, Object>> mContacts;

	public static final Parcelable.Creator<LiveTileContacts> CREATOR = new Parcelable.Creator<LiveTileContacts>() {
		public LiveTileContacts createFromParcel(Parcel source) {
			return new LiveTileContacts(source);
		}

		public LiveTileContacts[] newArray(int size) {
			return new LiveTileContacts[size];
		}
	};

	protected LiveTileContacts(Parcel in) {
		super(in);

		// Read after the base state, in the same order writeToParcel writes it.
		mLastChange = in.readLong();
	}

	public LiveTileContacts(String pkgName,
			ArrayList<HashMap<String, Object>> contacts) {
		super(pkgName, "");

		this.mContacts = contacts;
		this.showSmallIcon(false);

		// The gap is compared against System.currentTimeMillis in the background task, so it means
		// 8000 ms between slides.
		setGap(8000);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeLong(mLastChange);
	}

	@Override
	public int getLayoutId() {
		return R.layout.live_tile_contacts;
	}

	/**
	 * Ignores the colour and background arguments and refreshes without forcing a slide.
	 */
	public void updateView(final StartScreen startScreen, final View view,
			final Tile tile, int defaultTileColor, boolean transparentTiles,
			int tileTransparency, boolean widgetsBackground, String backgroundStyle) {
		updateView(startScreen, view, tile, false);
	}

	public void updateView(final StartScreen startScreen, final View view,
			final Tile tile, final boolean animation) {
		final Context context = startScreen.getActivity();
		if (!mUpdatingView && !tile.isLiveTilesPaused()) {
			mUpdatingView = true;
			// The grid has one more row and one more column than the tile has cells, so a 2x2 tile
			// shows 3x3 = 9 photos, each one cell wide.
			final int rows = tile.getHeight() + 1;
			final int columns = tile.getWidth() + 1;
			final int maxContacts = (rows * columns);
			// With no more contacts than cells there is nothing to rotate in, so the flag is
			// cleared and nothing is drawn.
			if (mContacts.size() > maxContacts) {
				AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> task = new AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>>() {

					@Override
					protected ArrayList<HashMap<String, Object>> doInBackground(
							Void... v) {
						// A cached list whose length no longer matches the grid, for example after
						// a resize, is discarded and rebuilt from scratch below.
						if (mVisibleContacts != null
								&& mVisibleContacts.size() != maxContacts) {
							mVisibleContacts = null;

						}
						ArrayList<HashMap<String, Object>> visibleContacts;
						if (mVisibleContacts != null) {
							// Slides only once the gap has passed since mLastChange, or when the
							// caller forces animation; otherwise the cached list is returned
							// unchanged and only laid out again.
							if (!(mLastChange > (System.currentTimeMillis() - getGap()))
									|| animation) {
								// Draws until it finds a contact whose _id is not already on the
								// grid; the size check above leaves at least one such contact when
								// the ids differ.
								while (true) {
									HashMap<String, Object> contact = getRandomContact();
									boolean found = false;
									for (HashMap<String, Object> c : mVisibleContacts)
										if (c.get("_id").equals(contact.get("_id"))) {
											found = true;
											break;
										}
									if (!found) {
										Bitmap image = getContactPhoto(context,
												(Long) contact.get("_id"),
												tile.getWidth()
														* startScreen
																.getSingleTileSize(),
												tile.getHeight()
														* startScreen
																.getSingleTileSize());
										// A contact without a readable photo gets a 1x1
										// translucent black bitmap, which the view stretches, so
										// every cell stays filled.
										if (image == null) {
											image = Bitmap.createBitmap(1, 1,
													Bitmap.Config.ARGB_8888);
											image.eraseColor(Color
													.parseColor("#33000000"));
										}
										contact.put("image", image);
										mNewVisibleContact = contact;
										break;
									}
								}
							}
							// Returns the same list object, which updateViewContacts later shifts
							// in place once it has placed the new contact.
							visibleContacts = mVisibleContacts;
						} else {
							visibleContacts = new ArrayList<HashMap<String, Object>>();
							// Fills the grid with distinct random contacts, loading each photo
							// here, off the UI thread.
							if (mContacts != null)
								while (visibleContacts.size() < maxContacts) {
									while (true) {
										HashMap<String, Object> contact = getRandomContact();
										boolean found = false;
										for (HashMap<String, Object> c : visibleContacts)
											if (c.get("_id").equals(contact.get("_id"))) {
												found = true;
												break;
											}
										if (!found) {
											Bitmap image = getContactPhoto(
													context,
													(Long) contact.get("_id"),
													tile.getWidth()
															* startScreen
																	.getSingleTileSize(),
													tile.getHeight()
															* startScreen
																	.getSingleTileSize());
											if (image == null) {
												image = Bitmap.createBitmap(1,
														1, Bitmap.Config.ARGB_8888);
												image.eraseColor(Color
														.parseColor("#33000000"));
											}
											contact.put("image", image);
											visibleContacts.add(contact);
											break;
										}
									}
								}
						}
						return visibleContacts;
					}

					@Override
					protected void onPostExecute(
							ArrayList<HashMap<String, Object>> visibleContacts) {
						updateViewContacts(visibleContacts, startScreen, view,
								tile);
					}
				};
				task.execute();
			} else {
				mUpdatingView = false;
			}
		}
	}

	/**
	 * Lays out visibleContacts as a grid of round ImageViews in row-major order and, if a contact
	 * is pending, shifts the list and animates the slide. At the end it clears mUpdatingView and
	 * stores the list as mVisibleContacts; on any exception it clears only the flag.
	 */
	public void updateViewContacts(ArrayList<HashMap<String, Object>> visibleContacts,
			final StartScreen startScreen, final View view, final Tile tile) {
		try {
			int singleTileSize = startScreen.getSingleTileSize();
			Context context = startScreen.getActivity();
			ViewGroup liveTileContacts = (ViewGroup) view
					.findViewById(R.id.liveTile);
			final int rows = tile.getHeight() + 1;
			final int columns = tile.getWidth() + 1;
			final int maxContacts = (rows * columns);
			int contactsCount = 0;
			for (contactsCount = 0; contactsCount < visibleContacts.size(); contactsCount++) {
				// Adds children until there is one per contact; existing children are reused, so a
				// relayout after a slide keeps its views.
				if (liveTileContacts.getChildCount() <= contactsCount) {

					ImageView imageView = new ImageView(context);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					liveTileContacts.addView(imageView, singleTileSize,
							singleTileSize);
				}

				View contactView = liveTileContacts
						.getChildAt(contactsCount);
				if (contactView instanceof ImageView) {
					Bitmap image = (Bitmap) visibleContacts.get(
							contactsCount).get("image");
					if (image != null) {
						RoundedBitmapDrawable roundedImage = null;
						try {
							roundedImage = RoundedBitmapDrawableFactory.create(
									context.getResources(), image);
						} catch (Exception ex) {
						}
						if (roundedImage != null) {
							// A corner radius equal to the full cell size rounds the square photo
							// into a circle.
							roundedImage.setCornerRadius(singleTileSize);
							((ImageView) contactView)
									.setImageDrawable(roundedImage);

							// The row and column come from the index by repeated subtraction: with
							// 3 columns and a cell size of 100, index 4 starts at left 400, which
							// becomes left 100 and top 100, so row 1, column 1. Each cell is then
							// shifted up and left by half a cell, and the negative right and
							// bottom margins let it overhang the layout.
							int marginLeft = contactsCount * singleTileSize;
							int marginTop = 0;
							while (marginLeft >= (singleTileSize * columns)) {
								marginLeft -= (singleTileSize * columns);
								marginTop += singleTileSize;
							}

							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contactView
									.getLayoutParams();
							if (params.width != singleTileSize)
								params.width = singleTileSize;
							if (params.height != singleTileSize)
								params.height = singleTileSize;
							if (params.leftMargin != (marginLeft - (singleTileSize / 2)))
								params.leftMargin = (marginLeft - (singleTileSize / 2));
							if (params.topMargin != (marginTop - (singleTileSize / 2)))
								params.topMargin = (marginTop - (singleTileSize / 2));
							if (params.rightMargin != (-singleTileSize))
								params.rightMargin = (-singleTileSize);
							if (params.bottomMargin != (-singleTileSize))
								params.bottomMargin = (-singleTileSize);

							contactView.setVisibility(View.VISIBLE);
							// Clearing any leftover slide animation settles a child that was
							// mid-slide at its new grid position.
							if (contactView.getAnimation() != null) {
								contactView.getAnimation().reset();
								contactView.setAnimation(null);
							}
						} else {
							((ImageView) contactView).setImageDrawable(null);
							contactView.setVisibility(View.GONE);
						}
					} else {
						((ImageView) contactView).setImageDrawable(null);
						contactView.setVisibility(View.GONE);
					}
				} else {
					liveTileContacts.removeView(contactView);
				}
			}
			// Removes surplus children, including the extra view added for the last slide once the
			// shifted list has been laid out.
			while (contactsCount < liveTileContacts.getChildCount()) {
				View contactView = liveTileContacts.getChildAt(contactsCount);
				liveTileContacts.removeView(contactView);
			}

			// The new view starts one cell outside the grid; marginLeft and marginTop are pixel
			// offsets for a randomly chosen row or column.
			if (mNewVisibleContact != null) {
				int marginLeft = -singleTileSize;
				int marginTop = mRandom.nextInt(rows) * singleTileSize;
				int transformation = mRandom.nextInt(4);
				// Each case reorders the list to match the grid as it will look after the slide,
				// so the relayout that runs when the animation ends puts every photo where the
				// slide left it.
				switch (transformation) {
				// The last photo of the chosen row drops out and the new one goes in at the row's
				// start; with 3 columns and row 1, index 5 is removed and the new contact is
				// inserted at index 3.
				case 0:
					// da sinistra
					visibleContacts.remove((((marginTop / singleTileSize) * columns) + columns) - 1);
					visibleContacts.add((marginTop / singleTileSize) * columns, mNewVisibleContact);
					break;
				// Moves the chosen column down one row: walking backwards, each cell above the
				// bottom row is copied columns places later and then removed, and the bottom cell
				// is just removed. With a 3x3 grid and column 1, the list a0..a8 ends as a0 N a2,
				// a3 a1 a5, a6 a4 a8.
				case 1:
					// dall'alto
					marginLeft = mRandom.nextInt(columns) * singleTileSize;
					marginTop = -singleTileSize;

					int selectedColumn = marginLeft / singleTileSize;

					for (int i = visibleContacts.size() - 1; i >= 0; i--) {
						int r = 0;
						int c = i;
						while (c >= columns) {
							c -= columns;
							r++;
						}
						if (c == selectedColumn) {
							if (r < rows - 1)
								visibleContacts.add(
										i + columns,
										visibleContacts.get(i));
							visibleContacts
									.remove(i);
						}
					}
					visibleContacts.add(selectedColumn, mNewVisibleContact);
					break;
				// Picks the row again, then drops the row's first photo and puts the new one at
				// the row's end, so the row moves one cell left.
				case 2:
					// da destra
					marginLeft = columns * singleTileSize;
					marginTop = mRandom.nextInt(rows) * singleTileSize;
					visibleContacts.remove((marginTop / singleTileSize) * columns);
					visibleContacts.add((((marginTop / singleTileSize) * columns) + columns) - 1,	mNewVisibleContact);
					break;
				// Copies each cell of the chosen column one row up, dropping the top one, and
				// writes the new contact into the bottom row; with a 3x3 grid and column 1, a4
				// goes to index 1, a7 to index 4 and N to index 7.
				case 3:
					// dal basso
					marginLeft = mRandom.nextInt(columns) * singleTileSize;
					marginTop = rows * singleTileSize;
					selectedColumn = marginLeft / singleTileSize;
					int selectedPosition = selectedColumn
							+ ((rows - 1) * columns);

					for (int i = 0; i < visibleContacts.size(); i++) {
						int r = 0;
						int c = i;
						while (c >= columns) {
							c -= columns;
							r++;
						}
						if (c == selectedColumn && r > 0)
							visibleContacts.set(i - columns,
									visibleContacts.get(i));
					}
					visibleContacts.set(selectedPosition, mNewVisibleContact);
					break;
				}
				// The incoming photo gets its own extra child, placed at the off-grid margins, so
				// it can slide in together with the row or column it joins.
				ImageView imageView = new ImageView(context);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				liveTileContacts.addView(imageView, singleTileSize,
						singleTileSize);

				RoundedBitmapDrawable roundedImage = RoundedBitmapDrawableFactory
						.create(context.getResources(),
								(Bitmap) mNewVisibleContact.get("image"));
				roundedImage.setCornerRadius(singleTileSize);
				imageView.setImageDrawable(roundedImage);

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
						.getLayoutParams();
				if (params.width != singleTileSize)
					params.width = singleTileSize;
				if (params.height != singleTileSize)
					params.height = singleTileSize;
				if (params.leftMargin != (marginLeft - (singleTileSize / 2)))
					params.leftMargin = (marginLeft - (singleTileSize / 2));
				if (params.topMargin != (marginTop - (singleTileSize / 2)))
					params.topMargin = (marginTop - (singleTileSize / 2));
				if (params.rightMargin != (-singleTileSize))
					params.rightMargin = (-(singleTileSize * 2));
				if (params.bottomMargin != (-(singleTileSize)))
					params.bottomMargin = (-(singleTileSize * 2));

				imageView.setVisibility(View.VISIBLE);

				TranslateAnimation translateAnimation = new TranslateAnimation(
						0, singleTileSize, 0, 0);
				// Gives the children of the chosen row (matched by topMargin) or column (matched
				// by leftMargin) one shared animation that moves them one cell toward the far
				// edge; the new view matches too, because its margin uses the same row or column
				// offset.
				switch (transformation) {
				case 0:
					for (int i = 0; i < liveTileContacts.getChildCount(); i++) {
						View child = liveTileContacts.getChildAt(i);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child
								.getLayoutParams();
						if (lp.topMargin == (marginTop - (singleTileSize / 2)))
							child.setAnimation(translateAnimation);
					}
					break;
				case 1:
					translateAnimation = new TranslateAnimation(0, 0, 0,
							singleTileSize);
					for (int i = 0; i < liveTileContacts.getChildCount(); i++) {
						View child = liveTileContacts.getChildAt(i);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child
								.getLayoutParams();
						if (lp.leftMargin == (marginLeft - (singleTileSize / 2)))
							child.setAnimation(translateAnimation);
					}
					break;
				case 2:
					translateAnimation = new TranslateAnimation(0,
							-singleTileSize, 0, 0);
					for (int i = 0; i < liveTileContacts.getChildCount(); i++) {
						View child = liveTileContacts.getChildAt(i);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child
								.getLayoutParams();
						if (lp.topMargin == (marginTop - (singleTileSize / 2)))
							child.setAnimation(translateAnimation);
					}
					break;
				case 3:
					translateAnimation = new TranslateAnimation(0, 0, 0,
							-singleTileSize);
					for (int i = 0; i < liveTileContacts.getChildCount(); i++) {
						View child = liveTileContacts.getChildAt(i);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) child
								.getLayoutParams();
						if (lp.leftMargin == (marginLeft - (singleTileSize / 2)))
							child.setAnimation(translateAnimation);
					}
					break;
				}
				// fillAfter keeps the moved views at their end position until the relayout
				// replaces their offsets.
				translateAnimation.setDuration(1000);
				translateAnimation
						.setInterpolator(new LiveTileAnimationInterpolator());
				translateAnimation.setFillAfter(true);
				imageView.setAnimation(translateAnimation);

				// The next gap is counted from the moment this slide starts.
				mLastChange = System.currentTimeMillis();

				final ArrayList<HashMap<String, Object>> finalVisibleContacts = visibleContacts;

				translateAnimation.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Lays out the already shifted list again; mNewVisibleContact is null by
						// then, so this pass only settles positions and removes the extra view.
						updateViewContacts(finalVisibleContacts, startScreen, view, tile);
					}
				});

				translateAnimation.start();
			}
			// The flag is cleared before the slide ends, so another refresh can start during the
			// animation.
			mUpdatingView = false;
			mNewVisibleContact = null;
			mVisibleContacts = visibleContacts;

		} catch (Exception ex) {
			mUpdatingView = false;
			ex.printStackTrace();
		}
	}

	public HashMap<String, Object> getRandomContact() {
		// Uniform pick from mContacts; Random.nextInt throws when the list is empty.
		int c = mRandom.nextInt(mContacts.size());
		return mContacts.get(c);
	}

	public Bitmap getRandomContactPhoto(Context context, int width, int height) {
		return getContactPhoto(context,
				(Long) getRandomContact().get("_id"), width, height);
	}

	/**
	 * Decodes in two passes: first the bounds only, to choose a power-of-two sample size for width
	 * x height, then the real decode on a freshly opened stream, because the first pass has
	 * consumed the old one. Returns null when the contact has no photo or decoding fails, out of
	 * memory included.
	 */
	public Bitmap getContactPhoto(Context context, long contactId, int width,
			int height) {
		try {
			InputStream is = openPhoto(context, contactId);
			if (is != null) {
				BufferedInputStream buf = new BufferedInputStream(is);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(buf, null, options);
				options.inSampleSize = LiveTileGallery.calculateInSampleSize(
						options, width, height);

				buf.close();
				is.close();

				is = openPhoto(context, contactId);
				if (is != null) {
					BufferedInputStream buf2 = new BufferedInputStream(is);

					options.inJustDecodeBounds = false;

					Bitmap bitmap = BitmapFactory.decodeStream(buf2, null, options);

					buf2.close();
					is.close();

					return bitmap;
				}
			}
		} catch (OutOfMemoryError | Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Queries the contact's photo subdirectory for its PHOTO blob and wraps the bytes in memory,
	 * so the cursor can be closed before returning. Returns null when the query gives no cursor,
	 * no row or a null blob.
	 */
	public static InputStream openPhoto(Context context, long contactId) {
		ByteArrayInputStream bin = null;
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(uri,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
		Cursor cursor = context.getContentResolver().query(
				photoUri,
				new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
				null, null);
		if (cursor == null) {
			return bin;
		}
		try {
			if (cursor.moveToFirst()) {
				byte[] data = cursor.getBlob(0);
				if (data != null) {
					bin = new ByteArrayInputStream(data);
				}
			}
		} finally {
			cursor.close();
		}
		return bin;
	}

	public ArrayList<HashMap<String, Object>> getContacts() {
		return mContacts;
	}

	public void setContacts(ArrayList<HashMap<String, Object>> contacts) {
		this.mContacts = contacts;
	}

	public boolean isUpdatingView() {
		return mUpdatingView;
	}

	public void setUpdatingView(boolean updatingView) {
		this.mUpdatingView = updatingView;
	}

	@Override
	public boolean isIncluded(Tile tile) {
		// Only tiles of at least 2x2 with more contacts than grid cells qualify; a 2x2 tile has a
		// 3x3 grid, so it needs 10 or more contacts.
		if (tile.getWidth() >= 2 && tile.getHeight() >= 2) {
			final int rows = tile.getHeight() + 1;
			final int columns = tile.getWidth() + 1;
			final int maxContacts = (rows * columns);
			if (mContacts.size() > maxContacts)
				return true;
		}
		return false;
	}

	@Override
	public int getSingleLiveTileGap() {
		return getGap();
	}

}
