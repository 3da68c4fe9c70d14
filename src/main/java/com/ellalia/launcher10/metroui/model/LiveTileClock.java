/*
 * A live tile whose title is the current time in the device's time format. updateView sets the
 * title, lets the base updateView style the view and enlarges the title. It then schedules itself
 * for the start of the next minute through postUpdate, so the clock keeps repeating while the view
 * is attached. Only the base fields are parcelled.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;

import java.text.DateFormat;
import java.util.Calendar;

public class LiveTileClock extends LiveTile {


	public LiveTileClock(String packageName) { super(packageName, ""); }


	protected LiveTileClock(Parcel in) { super(in); }


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}


	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LiveTileClock> CREATOR = new Parcelable.Creator<LiveTileClock>() {

		@Override
		public LiveTileClock createFromParcel(Parcel in) { return new LiveTileClock(in); }

		@Override
		public LiveTileClock[] newArray(int size) { return new LiveTileClock[size]; }
	};


	@Override
	public int getLayoutId() {
		return R.layout.live_tile_clock;
	}


	@Override
	public void updateView(final StartScreen startScreen, final View view, final Tile model, final int defaultTileColor, final boolean transparentTiles, final int tileTransparency, final boolean widgetsBackground, final String backgroundStyle) {

		Context context = startScreen.getActivity();

		Calendar now = Calendar.getInstance();
		DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
		String time = format.format(now.getTime());

		setTitle(time);

		// The base call resets the title's text size, so the larger clock size must be applied
		// after it.
		super.updateView(startScreen, view, model, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);

		TextView title = (TextView) view.findViewById(R.id.liveTileTitle);

		if (model.getHeight() < 2) {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_large_text_size));

		} else {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_large_text_size));
		}

		// For example, at 10:41:37.250 the next run is 10:42:00.000, a delay of 22750 ms.
		Calendar nextMinute = Calendar.getInstance();
		nextMinute.add(Calendar.MINUTE, 1);
		nextMinute.set(Calendar.SECOND, 0);
		nextMinute.set(Calendar.MILLISECOND, 0);

		postUpdate(view, new Runnable() {

			@Override
			public void run() {

				// An exception is caught and printed rather than left to escape the view's message
				// loop; if it happens before postUpdate runs, no further update is scheduled.
				try {
					updateView(startScreen, view, model, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, nextMinute.getTimeInMillis() - System.currentTimeMillis());
	}
}
