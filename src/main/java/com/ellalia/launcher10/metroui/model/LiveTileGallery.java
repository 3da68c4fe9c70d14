/*
 * Shows a single image, named by a content Uri, on a start-screen tile. Only the Uri string goes
 * into the parcel; the decoded bitmap lives in memory only. updateView lets the base tile draw
 * first, then loads the image on a background task at a sample size from calculateInSampleSize
 * that roughly fits the tile's pixel size, and caches the result for later refreshes. setImage
 * drops that cache, so the next refresh decodes again.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class LiveTileGallery extends LiveTile {

	// Serializzati
	private String mImage = null;

	// Non serializzati
	private Bitmap mImageBitmap = null;

	public static final Parcelable.Creator<LiveTileGallery> CREATOR = new Parcelable.Creator<LiveTileGallery>() {
		public LiveTileGallery createFromParcel(Parcel source) {
			return new LiveTileGallery(source);
		}

		public LiveTileGallery[] newArray(int size) {
			return new LiveTileGallery[size];
		}
	};

	protected LiveTileGallery(Parcel in) {
		super(in);

		// readValue pairs with writeValue in writeToParcel, both of which accept null.
		mImage = (String) in.readValue(String.class.getClassLoader());
	}

	public LiveTileGallery(String pkgName, String title, Uri image) {
		super(pkgName, title);

		this.mImage = image.toString();

		setGap(6000);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeValue(mImage);
	}

	@Override
	public int getLayoutId() {
		return R.layout.live_tile_gallery;
	}

	public void updateView(final StartScreen startScreen, final View view,
			final Tile tile, int defaultTileColor, boolean transparentTiles,
			int tileTransparency, boolean widgetsBackground, String backgroundStyle) {
		final Context context = startScreen.getActivity();

		super.updateView(startScreen, view, tile, defaultTileColor, transparentTiles,
				tileTransparency, widgetsBackground, backgroundStyle);
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.liveTileImage);
		// Layouts without this image view skip the load.
		if (imageView != null) {
			AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... v) {
					Bitmap bitmap = null;
					// A cached bitmap is reused without going back to the content provider.
					if (mImageBitmap != null)
						bitmap = mImageBitmap;
					else {
						InputStream is = null;
						try {
							is = context.getContentResolver()
									.openInputStream(getImage());
							if (is != null) {
								BufferedInputStream buf = new BufferedInputStream(
										is);

								// The first decode reads bounds only, to pick the sample size; the
								// stream is then reopened, because that pass consumed it.
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeStream(buf, null, options);
								options.inSampleSize = LiveTileGallery
										.calculateInSampleSize(
												options,
												tile.getWidth()
														* startScreen
																.getSingleTileSize(),
												tile.getHeight()
														* startScreen
																.getSingleTileSize());

								buf.close();
								is.close();

								is = context.getContentResolver()
										.openInputStream(getImage());
								if (is != null) {
									BufferedInputStream buf2 = new BufferedInputStream(
											is);

									options.inJustDecodeBounds = false;

									bitmap = BitmapFactory.decodeStream(buf2, null,
											options);

									buf2.close();
									is.close();

									return bitmap;
								}
							}
						} catch (OutOfMemoryError | Exception ex) {
							ex.printStackTrace();
						} finally {
							// A failed decode skips the closes above
							try {
								if (is != null)
									is.close();
							} catch (Exception ex) {
							}
						}
						// Reached when the provider gave no stream or decoding failed, so the view
						// ends up hidden.
						bitmap = null;
					}
					return bitmap;
				}

				@Override
				protected void onPostExecute(Bitmap image) {
					// A null result leaves the cache empty, so the next refresh tries to decode
					// again.
					mImageBitmap = image;
					imageView.setImageBitmap(image);
					if (image != null)
						imageView.setVisibility(View.VISIBLE);
					else
						imageView.setVisibility(View.GONE);
				}
			};
			task.execute();
		}
	}

	public Uri getImage() {
		return Uri.parse(mImage);
	}

	public void setImage(Uri image) {
		this.mImage = image.toString();
		// Not recycled: the tile's ImageView or a running load may still hold it
		mImageBitmap = null;
	}

	/**
	 * Doubles the sample size for as long as halving the image by it keeps both sides at or above
	 * the request; an image already within the request gives 1. For 4000x3000 and a 400x300
	 * request, the halves are 2000x1500: sizes 1, 2 and 4 pass, and at 8 the halved height 187
	 * falls below 300, so the result is 8 and the image decodes at 500x375.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

}
