package com.ellalia.launcher10.metroui.model;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.fragment.StartScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ShortcutTile extends Tile {
    private String mLabel;
    private App mApp;
    private Bitmap mIcon;
    private Intent mIntent;

    private static LiveTileContacts mContactsLiveTile;

    public ShortcutTile(Intent intent, String label, int x, int y, int width, int height) {
        super(x, y, width, height);
        mIntent = intent;
        mLabel = label;
    }

    public ShortcutTile(Intent intent, String label, Integer color, int x, int y, int width, int height) {
        super(color, x, y, width, height);
        mIntent = intent;
        mLabel = label;
    }

    public ShortcutTile(App app, int x, int y, int width, int height) {
        super(x, y, width, height);
        mApp = app;
        mLabel = app.getLabel();
        mIcon = app.getIcon();
        setColor(app.getColor());
        mLoadedDetails = app.hasLoadedDetails();
    }

    public ShortcutTile(App app, String label, Integer color, int x, int y, int width, int height) {
        super(color, x, y, width, height);
        mApp = app;
        mLabel = label;
        mIcon = app.getIcon();
        setColor(color);
    }

    protected ShortcutTile(Parcel in) {
        super(in);
        mLabel = (String) in.readValue(String.class.getClassLoader());
        mApp = (App) in.readParcelable(App.class.getClassLoader());
        mIntent = (Intent) in.readParcelable(Intent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mLabel);
        dest.writeParcelable(mApp, flags);
        dest.writeParcelable(mIntent, flags);
    }

    @NonNull
    @Override
    public String getTileType() {
        return TILE_TYPE_SHORTCUT;
    }

    public int getComponentType() {
        if (isAppLauncher()) {
            return mApp.getComponentType();
        }
        else if (isAppShortcut()) {
            return App.COMPONENT_TYPE_ACTIVITY;
        }
        else {
            return App.COMPONENT_TYPE_UNKNOWN;
        }
    }

    public ComponentInfo getComponentInfo(PackageManager packageManager) {
        if (isAppLauncher()) {
            return mApp.getComponentInfo();
        }
        else if (isAppShortcut()) {
            return getIntent().resolveActivityInfo(packageManager, PackageManager.GET_ACTIVITIES);
        }
        else {
            return null;
        }
    }

    public String getComponentName() {
        if (isAppLauncher()) {
            return mApp.getComponentName();
        }
        else if (isAppShortcut()) {
            Intent intent = getIntent();
            return intent.getComponent().getPackageName();
        }
        else {
            return null;
        }
    }

    public String getPackageName() {
        if (isAppLauncher()) {
            return mApp.getPackageName();
        }
        else if (isAppShortcut()) {
            Intent intent = getIntent();
            if (intent != null) {
                ComponentName componentName = intent.getComponent();
                return (componentName != null ? componentName.getPackageName() : intent.getPackage());
            }
        }
        return null;
    }

    public Intent getIntent() {
        if (isAppLauncher()) {
            return mApp.getLauncherIntent();
        }
        else {
            if (mIntent != null) {
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return mIntent;
        }
    }

    public void launch(Context context) {
        App.launch(context, getIntent(), getPackageName(), getComponentType(), false);
    }

    public App getApp() {
        return mApp;
    }

    @Override
    public void onAppsUpdated(ArrayList<App> apps) {
        if (isAppLauncher()) {
            String tilePackageName = getPackageName();
            String tileComponentName = getComponentName();
            if (tilePackageName != null && tileComponentName != null) {
                for (App app : apps) {
                    String packageName = app.getPackageName();
                    String componentName = app.getComponentName();
                    if (tilePackageName.equals(packageName) && tileComponentName.equals(componentName)) {
                        mApp = app;
                        return;
                    }
                }
            }
        }
    }

    public boolean isAppLauncher() {
        return (mApp != null);
    }

    public boolean isAppShortcut() {
        return !isAppLauncher() && getIntent() != null;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public void setIcon(Drawable icon) {
        try {
            mIcon = ((BitmapDrawable) icon).getBitmap();
        }
        catch (Exception e) {
            // Ignore
        }
    }

    @Override
    public void loadDetails(Context context, PackageManager packageManager,
                            boolean overrideIcons, boolean coloredTiles, boolean coloredTilesSystem,
                            boolean overrideTileColors, boolean coloredTilesAppColor, boolean coloredTilesIconColor) {
        loadLabel(packageManager);
        loadIcon(context, packageManager, overrideIcons);
        super.loadDetails(context, packageManager,
                overrideIcons, coloredTiles, coloredTilesSystem,
                overrideTileColors, coloredTilesAppColor, coloredTilesIconColor);
    }

    public void loadLabel(PackageManager packageManager) {
        if (isAppLauncher()) {
            mApp.loadLabel(packageManager);
            mLabel = mApp.getLabel();
        }
    }

    public void loadIcon(Context context, PackageManager packageManager, boolean overrideIcons) {
        Drawable overrideIcon = null;
        if (overrideIcons) {
            overrideIcon = getOverrideIcon(context);
        }
        if (overrideIcon != null) {
            mIcon = ((BitmapDrawable) overrideIcon).getBitmap();
        }
        else if (isAppLauncher()) {
            mApp.loadIcon(context, packageManager, overrideIcons);
            mIcon = mApp.getIcon();
        }
        else {
            try {
                File iconDir = context.getDir("tile_icons", Context.MODE_PRIVATE);
                if(iconDir.exists()) {
                    File file = new File(iconDir, "icon_" + getId() + ".png");
                    if (file.exists()) {
                        try (FileInputStream stream = new FileInputStream(file)) {
                            mIcon = BitmapFactory.decodeStream(stream);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void loadColor(Context context, PackageManager packageManager,
                          boolean coloredTiles, boolean coloredTilesSystem,
                          boolean overrideTileColors, boolean coloredTilesAppColor, boolean coloredTilesIconColor) {
        if (isAppLauncher()) {
            mApp.loadColor(context, packageManager, coloredTiles, coloredTilesSystem, overrideTileColors, coloredTilesAppColor, coloredTilesIconColor);
            setColor(mApp.getColor());
        }
        else {
            Intent i = getIntent();
            String packageName = getPackageName();
            Uri uri = i.getData();

            if (packageName != null && packageName.equals("com.android.chrome") && uri != null && uri.toString().contains("facebook.com")) {
                setColor(Color.parseColor("#3b5998"));
            }
            else if (mIcon != null) {
                try {
                    setColor(App.extractColorFromIcon(mIcon));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public Drawable getOverrideIcon(Context context) {
        if (isAppLauncher()) {
            int knownAppCode = mApp.getKnownApp();
            switch (knownAppCode) {
                // Netflix
                case App.KNOWN_APP_NETFLIX:
                    if (getWidth() >= 2) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            return context.getDrawable(R.mipmap.ic_netflix);
                        }
                        else {
                            return context.getResources().getDrawable(R.mipmap.ic_netflix);
                        }
                    }
                    else {
                        return mApp.getOverrideIcon(context, knownAppCode);
                    }
                default:
                    return mApp.getOverrideIcon(context, knownAppCode);
            }
        }
        else {
            Intent i = getIntent();
            String packageName = getPackageName();
            Uri uri = i.getData();

            if (packageName != null && packageName.equals("com.android.chrome") && uri != null && uri.toString().contains("facebook.com")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return context.getDrawable(R.mipmap.ic_facebook);
                }
                else {
                    return context.getResources().getDrawable(R.mipmap.ic_facebook);
                }
            }
            else {
                return null;
            }
        }
    }

    @Override
    public boolean isAppInstalled(Context context) {
        boolean isAppInstalled = true;
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> apps = packageManager.queryIntentActivities(getIntent(), PackageManager.MATCH_DEFAULT_ONLY);

            isAppInstalled = (apps.size() > 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isAppInstalled;
    }

    @Override
    public void resize(StartScreen startScreenFragment) {
        super.resize(startScreenFragment);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(startScreenFragment.getActivity());
        loadDetails(startScreenFragment.getActivity(), startScreenFragment.getActivity().getPackageManager(),
                prefs.getBoolean("override_icons", true),
                prefs.getBoolean("colored_tiles", true),
                prefs.getBoolean("colored_tiles_system", false),
                prefs.getBoolean("override_tile_colors", true),
                prefs.getBoolean("colored_tiles_app_color", true),
                prefs.getBoolean("colored_tiles_icon_color", true));
    }

    @Override
    public void updateView(StartScreen startScreenFragment, int singleTileSize, View view, String backgroundStyle,
                           boolean colorTransparent, int tileBackgroundColor, int tileBackgroundTransparency,
                           boolean overrideIcons,
                           boolean coloredTiles, boolean coloredTilesSystem, boolean overrideTileColors,
                           boolean coloredTilesAppColor, boolean coloredTilesIconColor, boolean widgetsBackground) {
        super.updateView(startScreenFragment, singleTileSize, view, backgroundStyle, colorTransparent, tileBackgroundColor, tileBackgroundTransparency,
                overrideIcons, coloredTiles, coloredTilesSystem, overrideTileColors, coloredTilesAppColor, coloredTilesIconColor, widgetsBackground);

        TextView label = (TextView) view.findViewById(R.id.label);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        ImageView iconSmall = (ImageView) view.findViewById(R.id.iconSmall);

        if (label != null) {
            label.setText(getLabel());
            label.setTextColor(getForegroundColor(startScreenFragment.getActivity(), tileBackgroundColor, colorTransparent, tileBackgroundTransparency, widgetsBackground, backgroundStyle));
            if (getWidth() >= 2 && getHeight() >= 2) {
                label.setVisibility(View.VISIBLE);
            }
            else {
                label.setVisibility(View.GONE);
            }
        }

        if (icon != null) {
            ViewGroup.LayoutParams params = icon.getLayoutParams();
            if (getWidth() >= 2 && getHeight() >= 2) {
                params.width = (int) Math.round(getWidth() * singleTileSize * 0.42);
                params.height = (int) Math.round(getHeight() * singleTileSize * 0.42);
            }
            else {
                params.width = (int) Math.round(getWidth() * singleTileSize * 0.63);
                params.height = (int) Math.round(getHeight() * singleTileSize * 0.63);
            }
            icon.setLayoutParams(params);
            icon.setImageBitmap(getIcon());
            icon.setVisibility(View.VISIBLE);
        }

        if (iconSmall != null) {
            iconSmall.setImageBitmap(getIcon());
        }
    }

    @Override
    public void onClick(StartScreen startScreenFragment, View view) {
        startScreenFragment.setQuickSaveInstanceState(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(startScreenFragment.getActivity());
        boolean animTransitions = prefs.getString("launch_transition", "1").equals("1");
        if (animTransitions) {
            switch (getComponentType()) {
                case App.COMPONENT_TYPE_UNKNOWN:
                case App.COMPONENT_TYPE_ACTIVITY:
                case App.COMPONENT_TYPE_PROVIDER:
                    startScreenFragment.animateTilesOut(view);
                    break;
            }
        }
        launch(startScreenFragment.getActivity());
    }

    @Override
    public ContentValues getContentValues(boolean useOldId) {
        ContentValues values = super.getContentValues(useOldId);
        Intent intent = getIntent();
        if (intent != null) {
            values.put("intent", intent.toUri(Intent.URI_INTENT_SCHEME));
        }
        else {
            values.put("intent", "");
        }
        values.put("label", getLabel());
        return values;
    }

    @Override
    public void save(Context context, long folderId, int screenNum) {
        super.save(context, folderId, screenNum);

        if (getId() != null && getId() > 0 && null != getIcon()) {
            File icons = context.getDir("tile_icons", Context.MODE_PRIVATE);
            File file = new File(icons, "icon_" + getId() + ".png");

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                Bitmap bitmap = getIcon();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDeleted(StartScreen startScreenFragment) {
        File icons = startScreenFragment.getActivity().getDir("tile_icons", Context.MODE_PRIVATE);
        File file = new File(icons, "icon_" + getId() + ".png");
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void resetLiveTiles(Context context) {
        super.resetLiveTiles(context);
        if (isAppLauncher()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("live_tiles_purchased", false) && prefs.getBoolean("live_tiles", true)) {
                if (getApp() != null) {
                    String packageName = getPackageName();
                    switch (getApp().getSpecialAppType()) {
                        // Clock
                        case App.SPECIAL_APP_CLOCK:
                            if (prefs.getBoolean("live_tiles_clock", true)) {
                                setShowMainIconWithLiveTiles(false);
                                addLiveTile(new LiveTileClock(packageName));
                                mHasPermanentLiveTile = true;
                            }
                            break;
                        // Calendar
                        case App.SPECIAL_APP_CALENDAR:
                            if (prefs.getBoolean("live_tiles_calendar", true)) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                                    setShowMainIconWithLiveTiles(false);
                                    ArrayList<HashMap<String, Serializable>> calendarEvents = new ArrayList<>();
                                    ContentResolver cr = context.getContentResolver();
                                    Uri uri = CalendarContract.Events.CONTENT_URI;
                                    Calendar endDate = Calendar.getInstance();
                                    endDate.add(Calendar.DATE, 7);
                                    String selection = "dtstart >= " + System.currentTimeMillis() + " AND dtstart <= " + endDate.getTimeInMillis();
                                    Cursor cur = cr.query(uri, null, selection, null, "dtstart ASC");
                                    if (cur != null) {
                                        int num = 0;
                                        while (cur.moveToNext() && num < 3) {
                                            HashMap<String, Serializable> calendarEvent = new HashMap<>();
                                            calendarEvent.put("title", cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE)));
                                            calendarEvent.put("dtstart", cur.getLong(cur.getColumnIndex("dtstart")));
                                            calendarEvent.put("allDay", cur.getInt(cur.getColumnIndex(CalendarContract.Events.ALL_DAY)));
                                            calendarEvents.add(calendarEvent);
                                            num++;
                                        }
                                        cur.close();
                                    }
                                    addLiveTile(new LiveTileCalendar(packageName, calendarEvents));
                                    mHasPermanentLiveTile = true;
                                }
                            }
                            break;
                        // Contacts
                        case App.SPECIAL_APP_CONTACTS:
                            if (prefs.getBoolean("live_tiles_contacts", true)) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                    ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
                                    ContentResolver cr = context.getContentResolver();
                                    Uri uri = ContactsContract.Contacts.CONTENT_URI;
                                    Cursor cur = cr.query(uri, null, null, null, null);
                                    if (cur != null) {
                                        while (cur.moveToNext()) {
                                            HashMap<String, Object> contact = new HashMap<>();
                                            contact.put("_id", cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID)));
                                            contact.put("display_name", cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                                            contacts.add(contact);
                                        }
                                        cur.close();
                                    }
                                    if (contacts.size() > 0) {
                                        setShowMainIconWithLiveTiles(false);
                                        setLiveTileAnimType("fade");
                                        if (mContactsLiveTile == null) {
                                            mContactsLiveTile = new LiveTileContacts(packageName, contacts);
                                        }
                                        else {
                                            mContactsLiveTile.setContacts(contacts);
                                        }
                                        addLiveTile(mContactsLiveTile);
                                        mHasPermanentLiveTile = true;
                                    }
                                }
                            }
                            break;
                        // Gallery
                        case App.SPECIAL_APP_GALLERY:
                            if (prefs.getBoolean("live_tiles_gallery", true)) {
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    setLiveTileAnimType("fade_zoom");
                                    setShowMainIconWithLiveTiles(false);
                                    Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                                            MediaStore.Images.Media.DATE_TAKEN + " DESC");
                                    if (cursor != null) {
                                        if (cursor.moveToFirst()) {
                                            int num = 0;
                                            do {
                                                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                                                if (title == null) {
                                                    title = "";
                                                }
                                                Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                                Uri image = Uri.withAppendedPath(contentUri, cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                                                addLiveTile(new LiveTileGallery(packageName, title, image));
                                                num++;
                                            }
                                            while (cursor.moveToNext() && num < 5);
                                        }
                                        cursor.close();
                                    }
                                }
                            }
                            break;
                        // SMS
                        case App.SPECIAL_APP_SMS:
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                setShowNotificationLiveTiles(false);
                                String inbox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.CONTENT_URI.toString() : "content://sms/inbox";
                                String read = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.READ : "read";
                                Cursor c = context.getContentResolver().query(Uri.parse(inbox), null, read + " = 0", null, null);
                                if (c != null) {
                                    if (c.getCount() > 0) {
                                        if (c.moveToFirst()) {
                                            for (int t = 0; t < c.getCount(); t++) {
                                                String addressField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.ADDRESS : "address";
                                                String dateField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.DATE : "date";
                                                String bodyField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.BODY : "body";
                                                String from = c.getString(c.getColumnIndex(addressField));
                                                if (from == null) {
                                                    from = "";
                                                }
                                                long dateTimestamp = c.getLong(c.getColumnIndex(dateField));
                                                String message = c.getString(c.getColumnIndex(bodyField));
                                                if (message == null) {
                                                    message = "";
                                                }
                                                Calendar date = Calendar.getInstance();
                                                date.setTimeInMillis(dateTimestamp);
                                                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                                                String dateString = sdf.format(date.getTime());
                                                if (!from.equals("")) {
                                                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(from));
                                                    Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);
                                                    if (cursor != null) {
                                                        if (cursor.moveToFirst()) {
                                                            from = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                                            if (from == null) {
                                                                from = "";
                                                            }
                                                        }
                                                        cursor.close();
                                                    }
                                                }
                                                addLiveTile(new LiveTile(packageName, from, dateString, message));
                                                c.moveToNext();
                                            }
                                        }
                                    }
                                    c.close();
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void setBadgeCount(Context context, int badgeCount) {
        if (isAppLauncher()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs.getBoolean("live_tiles_purchased", false) && prefs.getBoolean("live_tiles", true)) {
                if (prefs.getBoolean("live_tiles_badge_counts", true)) {
                    if (getApp() != null) {
                        switch (getApp().getSpecialAppType()) {
                            // Phone: count new missed calls
                            case App.SPECIAL_APP_PHONE:
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                                    badgeCount = 0;
                                    Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE + " = " +
                                            CallLog.Calls.MISSED_TYPE + " AND " + CallLog.Calls.NEW + " = 1", null, null);
                                    if (c != null) {
                                        badgeCount = c.getCount();
                                        c.close();
                                    }
                                }
                                break;
                            // SMS: count unread messages
                            case App.SPECIAL_APP_SMS:
                                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                                    badgeCount = 0;
                                    String inbox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.CONTENT_URI.toString() : "content://sms/inbox";
                                    String read = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Telephony.Sms.READ : "read";
                                    Cursor c = context.getContentResolver().query(Uri.parse(inbox), null, read + " = 0", null, null);
                                    if (c != null) {
                                        badgeCount = c.getCount();
                                        c.close();
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        super.setBadgeCount(context, badgeCount);
    }

    @Override
    public void checkAddNotificationLiveTiles(Context context, @Nullable List<LiveTile> liveTiles, @Nullable HashMap<String, Integer> badgeCounts, boolean isFresh) {
        int oldNumLiveTiles = getLiveTiles().size();
        super.checkAddNotificationLiveTiles(context, liveTiles, badgeCounts, isFresh);
        String packageName = getPackageName();

        // Check for adding notifications
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean showNotificationLiveTiles =
                prefs.getBoolean("live_tiles_notifications", true) &&
                        showNotificationLiveTiles() &&
                        liveTiles != null;
        if (showNotificationLiveTiles) {
            for (LiveTile liveTile : liveTiles) {
                if (liveTile.getPackageName().equals(packageName)) {
                    addLiveTile(liveTile);
                }
            }
        }

        if (badgeCounts != null && badgeCounts.containsKey(packageName)) {
            setBadgeCount(context, badgeCounts.get(packageName));
        }
        else {
            setBadgeCount(context, 0);
        }

        boolean hasLiveTiles = getLiveTiles().size() > 0;
        if (oldNumLiveTiles <= 0 && hasLiveTiles) {
            setCurrentLiveTile(0);
        }
    }
}
