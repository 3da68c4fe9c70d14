/*
 * Carries the text a start-screen tile shows (a package name, a title and two content strings),
 * plus a gap value and a small-icon flag, and writes that text into an inflated tile view. The
 * values come from plain strings, from a status-bar notification, or from a Parcel. createView
 * inflates the layout chosen by getLayoutId into the container. updateView then sets text, color,
 * size, padding and visibility from the Tile model's height and foreground color. The calendar and
 * clock subclasses override getLayoutId and updateView, and call postUpdate to schedule their own
 * next refresh.
 */
package com.ellalia.launcher10.metroui.model;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;

public class LiveTile implements Parcelable {

	/**
	 * updateView and getContent2 call length() on these strings, so they must not be null; the
	 * empty defaults hold only until a constructor or setter replaces them.
	 */
	private String mPackageName = "", mTitle = "", mContent = "", mContent2 = "";
	/**
	 * getSingleLiveTileGap adds 5000 to this, so the default single gap is 10000.
	 */
	private int mGap = 5000;
	private boolean mShowSmallIcon = true;


	public LiveTile(String packageName, String title, String content, String content2) {

		mPackageName = packageName;
		mTitle = title;
		mContent = content;
		mContent2 = content2;
	}


	public LiveTile(String packageName, String title) {
		this(packageName, title, "", "");
	}


	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public LiveTile(StatusBarNotification notification) {

		String packageName = notification.getPackageName(), title = "", content = "", content2 = "";

		try {
			// A null tickerText throws here and leaves content empty; from KitKat on, a non-null
			// EXTRA_TEXT replaces whatever this set.
			content = notification.getNotification().tickerText.toString();
		} catch (Exception ignored) { }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			try {
				Bundle extras = notification.getNotification().extras;

				// Each extra is null-checked before toString, so a missing one keeps the value set
				// earlier.
				if (extras.getCharSequence(Notification.EXTRA_TITLE) != null)
					title = extras.getCharSequence(Notification.EXTRA_TITLE).toString();

				if (extras.getCharSequence(Notification.EXTRA_TEXT) != null)
					content = extras.getCharSequence(Notification.EXTRA_TEXT).toString();

				// The big text is read only from Lollipop on; below that, content2 stays empty.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && extras.getCharSequence(Notification.EXTRA_BIG_TEXT) != null)
					content2 = extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A null package name keeps the empty-string default.
		if (packageName != null)
			mPackageName = packageName;

		mTitle = title;
		mContent = content;
		mContent2 = content2;
	}


	/**
	 * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
	 * every later value.
	 */
	protected LiveTile(Parcel in) {

		mPackageName = (String) in.readValue(String.class.getClassLoader());
		mTitle = (String) in.readValue(String.class.getClassLoader());
		mContent = (String) in.readValue(String.class.getClassLoader());
		mContent2 = (String) in.readValue(String.class.getClassLoader());
		mGap = in.readInt();
		// Only 1 means true, matching the 1 or 0 written by writeToParcel.
		mShowSmallIcon = in.readInt() == 1;
	}


	@Override
	public int describeContents() {
		return 0;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeValue(mPackageName);
		dest.writeValue(mTitle);
		dest.writeValue(mContent);
		dest.writeValue(mContent2);
		dest.writeInt(mGap);
		dest.writeInt(mShowSmallIcon ? 1 : 0);
	}


	// One pending update per view, posted on the view itself: every such tile refreshes, a new live tile on the view replaces
	// the update of the one before, and an update runs only while its view is attached
	protected static void postUpdate(final View view, final Runnable update, long delayMillis) {
		// The tag key is the liveTileTitle id, so that tag slot on the tile view must hold only
		// this Runnable or null for the cast to succeed.
		Runnable pending = (Runnable) view.getTag(R.id.liveTileTitle);
		if (pending != null)
			view.removeCallbacks(pending);

		Runnable attachedUpdate = new Runnable() {

			@Override
			public void run() {
				// A detached view drops the update; the shown subclasses repost from inside
				// updateView, so their refresh chain ends there.
				if (ViewCompat.isAttachedToWindow(view))
					update.run();
			}
		};
		view.setTag(R.id.liveTileTitle, attachedUpdate);
		view.postDelayed(attachedUpdate, delayMillis);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<LiveTile> CREATOR = new Parcelable.Creator<LiveTile>() {

		@Override
		public LiveTile createFromParcel(Parcel in) { return new LiveTile(in); }

		@Override
		public LiveTile[] newArray(int size) { return new LiveTile[size]; }


	};


	public int getLayoutId() {
		return R.layout.live_tile;
	}


	public View createView(Context context, LayoutInflater inflater, ViewGroup container) {

		// With a null root the layout's own root params are ignored; the MATCH_PARENT
		// RelativeLayout params added below make the tile fill the container.
		View view = inflater.inflate(getLayoutId(), null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.addView(view, layoutParams);

		return view;
	}


	public void updateView(StartScreen startScreen, View view, Tile model, int defaultTileColor, boolean transparentTiles, int tileTransparency, boolean widgetsBackground, String backgroundStyle) {

		Context context = startScreen.getActivity();

		TextView title = (TextView) view.findViewById(R.id.liveTileTitle),
				text = (TextView) view.findViewById(R.id.liveTileText), text2 = (TextView) view.findViewById(R.id.liveTileText2);
		View liveTileInfo = view.findViewById(R.id.liveTileInfo);

		// getContent2 may return content2 with a leading copy of content removed, so the second
		// line does not repeat the first.
		String titleText = getTitle(), contentText = getContent(), content2Text = getContent2();

		// Text is set only when it differs from what the view already shows, so a subclass that
		// first sets styled text with the same characters keeps its styling.
		if (title != null && !title.getText().toString().equals(titleText))
			title.setText(titleText);

		if (text != null && !text.getText().toString().equals(contentText))
			text.setText(contentText);

		if (text2 != null && !text2.getText().toString().equals(content2Text))
			text2.setText(content2Text);

		int color = model.getForegroundColor(context, defaultTileColor, transparentTiles, tileTransparency, widgetsBackground, backgroundStyle);

		if (title != null)
			title.setTextColor(color);

		if (text != null)
			text.setTextColor(color);

		// The second line keeps the color's RGB at alpha 200 of 255; for example, white 0xFFFFFFFF
		// becomes 0xC8FFFFFF.
		if (text2 != null)
			text2.setTextColor(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color)));

		// Heights below 2 get the small text sizes and padding; heights of 2 and above get the
		// regular ones.
		if (model.getHeight() < 2) {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_title_text_size));

			if (text != null)
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_text_size));

			if (text2 != null)
				text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_text_size));

			if (liveTileInfo != null)
				liveTileInfo.setPadding(context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_padding_horizontal), 0, context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_padding_horizontal), context.getResources().getDimensionPixelSize(R.dimen.live_tile_small_padding_bottom));

		} else {

			if (title != null)
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_title_text_size));

			if (text != null)
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_text_size));

			if (text2 != null)
				text2.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.live_tile_text_size));

			if (liveTileInfo != null)
				liveTileInfo.setPadding(context.getResources().getDimensionPixelSize(R.dimen.live_tile_padding_horizontal), 0, context.getResources().getDimensionPixelSize(R.dimen.live_tile_padding_horizontal), context.getResources().getDimensionPixelSize(R.dimen.live_tile_padding_bottom));
		}

		if (title != null) {

			if (titleText.length() > 0)
				title.setVisibility(View.VISIBLE);
			else
				title.setVisibility(View.GONE);
		}

		if (text != null && text2 != null) {

			// The first line shows only when it is non-empty and content2Text does not begin with
			// it. The length test runs first, so subSequence stays in range. When content and
			// content2 are both "Hi", getContent2 returns "Hi" unchanged, so this line hides and
			// only the second line shows.
			if (contentText.length() > 0 && (contentText.length() > content2Text.length() || !(content2Text.subSequence(0, contentText.length()).equals(contentText))))
				text.setVisibility(View.VISIBLE);
			else
				text.setVisibility(View.GONE);
		}

		if (text2 != null) {

			if (content2Text.length() > 0)
				text2.setVisibility(View.VISIBLE);
			else
				text2.setVisibility(View.GONE);
		}
	}


	public boolean isIncluded(Tile tile) { return true; }


	public String getPackageName() {
		return mPackageName;
	}


	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}


	public String getTitle() { return mTitle; }


	public void setTitle(String title) {
		mTitle = title;
	}


	public String getContent() { return mContent; }


	public void setContent(String content) {
		mContent = content;
	}


	public String getContent2() {

		// A leading copy of mContent is cut only when mContent2 is strictly longer. For example,
		// "Alarm" and "Alarm set for 7" give "set for 7", while equal strings come back unchanged.
		if (mContent2.length() > mContent.length() && mContent2.substring(0, mContent.length()).equals(mContent))
			return mContent2.substring(mContent.length()).trim();

		return mContent2;
	}


	public void setContent2(String content2) {
		mContent2 = content2;
	}


	public int getGap() {
		return mGap;
	}


	public int getSingleLiveTileGap() { return getGap() + 5000; }


	public void setGap(int gap) {
		mGap = gap;
	}


	public boolean smallIconVisible() {
		return mShowSmallIcon;
	}


	public void showSmallIcon(boolean show) {
		mShowSmallIcon = show;
	}
}
