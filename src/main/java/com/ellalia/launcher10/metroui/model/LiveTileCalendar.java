/*
 * A live tile showing the day of the month as its title and the weekday as its content. On tiles
 * at least three wide, it also shows a list of events as the second text. updateView rebuilds
 * these strings and moves the date block between centered and top-right by width. It then lets the
 * base updateView apply colors, sizes and visibility, enlarges the title again, and schedules
 * itself for the next midnight through postUpdate. Events are maps keyed by CalendarContract
 * column names and are parcelled after the base fields.
 */
package com.ellalia.launcher10.metroui.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class LiveTileCalendar extends LiveTile {

	/**
	 * Each map must hold TITLE, DTSTART and ALL_DAY, since updateView calls methods on all three
	 * without null checks; DTSTART must be a Date or Number for DateFormat.format.
	 */
	private ArrayList<HashMap<String, Serializable>> mEvents;

	public static final String UPDATE_LIVE_TILE_CALENDAR_BROADCAST = "com.ellalia.launcher10.metroui.UPDATE_LIVE_TILE_CALENDAR";


	public LiveTileCalendar(String packageName ,ArrayList<HashMap<String, Serializable>> events) {
		super(packageName, "");

		mEvents = events;
	}


	protected LiveTileCalendar(Parcel in) {
		super(in);

		mEvents = new ArrayList<>();
		// Events follow the base fields, the same order writeToParcel uses.
		in.readList(mEvents, HashMap.class.getClassLoader());
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeList(mEvents);
	}


	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LiveTileCalendar> CREATOR = new Parcelable.Creator<LiveTileCalendar>() {

		@Override
		public LiveTileCalendar createFromParcel(Parcel in) { return new LiveTileCalendar(in); }

		@Override
		public LiveTileCalendar[] newArray(int size) { return new LiveTileCalendar[size]; }
	};


	@Override
	public int getLayoutId() {
		return R.layout.live_tile_calendar;
	}


	@Override
	public void updateView(final StartScreen startScreen, final View view, final Tile model, final int defaultTileColor, final boolean transparentTiles, final int tileTransparency, final boolean widgetsBackground, final String backgroundStyle) {

		final Context context = startScreen.getActivity();
		int color = model.getForegroundColor(context, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);
		SpannableStringBuilder eventsSpannable = new SpannableStringBuilder();

		if (mEvents != null) {

			// Dates always use English month names, for example "5 Mar", while times follow the
			// device's time format.
			DateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.ENGLISH);
			DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

			for (HashMap<String, Serializable> event : mEvents) {

				String title = event.get(CalendarContract.Events.TITLE).toString(),
						subtitle = dateFormat.format(event.get(CalendarContract.Events.DTSTART)) + (event.get(CalendarContract.Events.ALL_DAY).equals(0) ? " " + timeFormat.format(event.get(CalendarContract.Events.DTSTART)) : "");

				SpannableString normalText = new SpannableString(title + "\n" + subtitle + "\n");
				// Only the title gets a color span; the date line takes text2's own color, which
				// the base updateView sets to this color at alpha 200.
				normalText.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);

				eventsSpannable.append(normalText);
			}
		}

		if (model.getWidth() < 3)
			setContent2("");
		else
			setContent2(eventsSpannable.toString());

		TextView text2 = (TextView) view.findViewById(R.id.liveTileText2);

		// On tiles three or more wide, content2 holds the same plain string, so the base
		// updateView sees equal text and keeps these spans. On narrower tiles content2 is empty,
		// and the base call clears and hides text2.
		if (text2 != null && !text2.getText().toString().equals(eventsSpannable.toString()))
			text2.setText(eventsSpannable, TextView.BufferType.SPANNABLE);

		Calendar now = Calendar.getInstance();

		// The title is the day of the month, for example "5", and the content is the weekday, for
		// example "Monday", or "Mon" on tiles narrower than 2.
		SimpleDateFormat format = new SimpleDateFormat("d", Locale.ENGLISH);
		String date = format.format(now.getTime());

		setTitle(date);

		format = new SimpleDateFormat("EEEE", Locale.ENGLISH);

		if (model.getWidth() < 2)
			format = new SimpleDateFormat("EEE", Locale.ENGLISH);

		String day = format.format(now.getTime());

		setContent(day);

		View dateView = view.findViewById(R.id.liveTileDate);

		TextView title = (TextView) view.findViewById(R.id.liveTileTitle);
		TextView text = (TextView) view.findViewById(R.id.liveTileText);

		// Each branch adds its own rules and sets the other branch's rules to 0, because the same
		// LayoutParams stay on the view when the tile's width changes between calls.
		if (model.getWidth() < 3) {

			if (dateView != null) {

				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			}

			if (title != null) {

				((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
				title.setGravity(Gravity.CENTER_HORIZONTAL);
			}

			if (text != null) {
				((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
				text.setGravity(Gravity.CENTER_HORIZONTAL);
			}

		} else {

			if (dateView != null) {

				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				((RelativeLayout.LayoutParams) dateView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			}

			if (title != null) {

				((LinearLayout.LayoutParams) title.getLayoutParams()).gravity = Gravity.RIGHT;
				title.setGravity(Gravity.RIGHT);
			}

			if (text != null) {
				((LinearLayout.LayoutParams) text.getLayoutParams()).gravity = Gravity.RIGHT;
				text.setGravity(Gravity.RIGHT);
			}
		}

		// Runs after the setters so the new date and day are shown; it also resets the title size,
		// which is why the larger size is applied after it.
		super.updateView(startScreen, view, model, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);

		if (model.getHeight() < 2) {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_large_text_size));

		} else {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_large_text_size));
		}

		if (model.getWidth() < 3 && text2 != null)
			text2.setVisibility(View.GONE);

		// Refresh at the next midnight
		Calendar midnight = Calendar.getInstance();
		// Setting AM_PM to AM with HOUR 0 moves to 00:00 of the next day; for example, at 23:10 on
		// the 5th the delay is 50 minutes.
		midnight.add(Calendar.DAY_OF_MONTH, 1);
		midnight.set(Calendar.AM_PM, Calendar.AM);
		midnight.set(Calendar.HOUR, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);

		// The update reposts itself each day through postUpdate, which first cancels any update
		// still pending on this view.
		postUpdate(view, new Runnable() {

			@Override
			public void run() {
				updateView(startScreen, view, model, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);
			}
		}, midnight.getTimeInMillis() - System.currentTimeMillis());
	}
}
