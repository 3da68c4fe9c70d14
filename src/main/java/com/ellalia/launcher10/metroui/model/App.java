/*
 * Wraps one launchable Android component, held as a ResolveInfo, and turns it into what the
 * launcher's app list shows and does: a label, an icon bitmap, an optional tile color, and intents
 * that launch the app, open the system app-details screen or uninstall it. Package and component
 * names come from whichever of the activity, service or provider fields is set. getKnownApp
 * matches them against a fixed table of package names, and the resulting id picks a bundled
 * replacement icon, a fixed tile color and a special role. loadDetails fills the label, then the
 * icon, then the color, and the color step can fall back to the icon already loaded. updateView
 * binds the cached values to a list row at once; when details are missing, it loads them on a
 * background task and binds the row again if it still shows this app.
 */
package com.ellalia.launcher10.metroui.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.helper.DbHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements Parcelable through the CREATOR below. Only the ResolveInfo, the label, the color and
 * the recent and new flags are written, so the icon bitmap and the loaded-details flag do not
 * survive a parcel round trip.
 */
@SuppressWarnings("WeakerAccess")
public class App implements Parcelable {

    /**
     * Intent extra key under which getLauncherIntent stores a user profile serial number, as a
     * long, when one is given. Only the LauncherActivityInfo constructor passes one, and there the
     * intent serves only to resolve the component.
     */
    public static final String EXTRA_PROFILE = "profile";

    /**
     * Values returned by getComponentType, telling which ResolveInfo field holds the component.
     * launch uses them to choose startService for services and startActivity for every other type.
     */
    public static final int COMPONENT_TYPE_UNKNOWN = 0;
    public static final int COMPONENT_TYPE_ACTIVITY = 1;
    public static final int COMPONENT_TYPE_SERVICE = 2;
    public static final int COMPONENT_TYPE_PROVIDER = 3;

    /**
     * Ids produced by getKnownApp from a table of package names, and used as switch keys by
     * getSpecialAppType, getOverrideIcon and getOverrideColor. A new app needs an id here, a
     * branch in getKnownApp, and cases in whichever of those switches should give it an icon, a
     * color or a role.
     */
    public static final int KNOWN_APP_LAUNCHER_10 = -1;
    public static final int KNOWN_APP_PHONE = 0;
    public static final int KNOWN_APP_CONTACTS = 1;
    public static final int KNOWN_APP_SMS = 2;
    public static final int KNOWN_APP_GOOGLE_CHROME = 3;
    public static final int KNOWN_APP_CALENDAR = 4;
    public static final int KNOWN_APP_CALCULATOR = 5;
    public static final int KNOWN_APP_CAMERA = 6;
    public static final int KNOWN_APP_CLOCK = 7;
    public static final int KNOWN_APP_DOWNLOADS = 8;
    public static final int KNOWN_APP_GOOGLE_DRIVE = 9;
    public static final int KNOWN_APP_GMAIL = 10;
    public static final int KNOWN_APP_VOICE_SEARCH = 11;
    public static final int KNOWN_APP_GOOGLE_SEARCH = 12;
    public static final int KNOWN_APP_GOOGLE_PHOTOS = 13;
    public static final int KNOWN_APP_GOOGLE_HANGOUTS = 14;
    public static final int KNOWN_APP_GOOGLE_NEWS = 15;
    public static final int KNOWN_APP_SETTINGS = 16;
    public static final int KNOWN_APP_YOUTUBE = 17;
    public static final int KNOWN_APP_YOUTUBE_GAMING = 18;
    public static final int KNOWN_APP_GOOGLE_MAPS = 19;
    public static final int KNOWN_APP_GOOGLE_DOCS = 20;
    public static final int KNOWN_APP_GOOGLE_SHEETS = 21;
    public static final int KNOWN_APP_GOOGLE_SLIDES = 22;
    public static final int KNOWN_APP_GOOGLE_KEEP = 23;
    public static final int KNOWN_APP_GOOGLE_PLAY_STORE = 24;
    public static final int KNOWN_APP_GOOGLE_PLAY_MUSIC = 25;
    public static final int KNOWN_APP_GOOGLE_PLAY_NEWSSTAND = 26;
    public static final int KNOWN_APP_GOOGLE_PLAY_MOVIES = 27;
    public static final int KNOWN_APP_GOOGLE_PLAY_GAMES = 28;
    public static final int KNOWN_APP_GOOGLE_PLAY_BOOKS = 29;
    public static final int KNOWN_APP_GOOGLE_HOME = 30;
    public static final int KNOWN_APP_ANDROID_AUTO = 31;
    public static final int KNOWN_APP_GOOGLE_PLUS = 32;
    public static final int KNOWN_APP_GOOGLE_ALLO = 33;
    public static final int KNOWN_APP_GOOGLE_DUO = 34;
    public static final int KNOWN_APP_MICROSOFT_AUTHENTICATOR = 35;
    public static final int KNOWN_APP_CORTANA = 36;
    public static final int KNOWN_APP_MICROSOFT_OUTLOOK = 37;
    public static final int KNOWN_APP_MICROSOFT_ONENOTE = 38;
    public static final int KNOWN_APP_MICROSOFT_OFFICE = 39;
    public static final int KNOWN_APP_MICROSOFT_WORD = 40;
    public static final int KNOWN_APP_MICROSOFT_EXCEL = 41;
    public static final int KNOWN_APP_MICROSOFT_POWERPOINT = 42;
    public static final int KNOWN_APP_MICROSOFT_OFFICE_LENS = 43;
    public static final int KNOWN_APP_MICROSOFT_OFFICE_REMOTE = 44;
    public static final int KNOWN_APP_MICROSOFT_REMOTE_DESKTOP = 45;
    public static final int KNOWN_APP_MICROSOFT_ONEDRIVE = 46;
    public static final int KNOWN_APP_SKYPE = 47;
    public static final int KNOWN_APP_MICROSOFT_TRANSLATOR = 48;
    public static final int KNOWN_APP_MSN_NEWS = 49;
    public static final int KNOWN_APP_MSN_FINANCE = 50;
    public static final int KNOWN_APP_MSN_WEATHER = 51;
    public static final int KNOWN_APP_MSN_SPORTS = 52;
    public static final int KNOWN_APP_MICROSOFT_GROOVE = 53;
    public static final int KNOWN_APP_XBOX = 54;
    public static final int KNOWN_APP_XBOX_ONE_SMARTGLASS = 55;
    public static final int KNOWN_APP_XBOX_360_SMARTGLASS = 56;
    public static final int KNOWN_APP_SOLID_EXPLORER = 57;
    public static final int KNOWN_APP_NETFLIX = 58;
    public static final int KNOWN_APP_EBAY = 59;
    public static final int KNOWN_APP_FACEBOOK = 60;
    public static final int KNOWN_APP_FACEBOOK_MESSENGER = 61;
    public static final int KNOWN_APP_INSTAGRAM = 62;
    public static final int KNOWN_APP_FLIXSTER = 63;
    public static final int KNOWN_APP_HERE_MAPS = 64;
    public static final int KNOWN_APP_TWITTER = 65;
    public static final int KNOWN_APP_BBC_WEATHER = 66;
    public static final int KNOWN_APP_EMAIL = 67;
    public static final int KNOWN_APP_FILE_EXPLORER = 68;
    public static final int KNOWN_APP_GALLERY = 69;
    public static final int KNOWN_APP_MUSIC = 70;
    public static final int KNOWN_APP_EVERNOTE = 71;
    public static final int KNOWN_APP_LLOYDS_BANK = 72;
    public static final int KNOWN_APP_SHAZAM = 73;
    public static final int KNOWN_APP_PINTREST = 74;
    public static final int KNOWN_APP_YAHOO_MAIL = 75;

    /**
     * Returned by getKnownApp when the package matches no branch or the component info is missing,
     * and by getSpecialAppType when no role applies. It lies outside both the known-app and the
     * special-app number ranges.
     */
    public static final int UNKNOWN_APP = -2;


    /**
     * Role ids from getSpecialAppType. They reuse the numbers 0 to 7, which also mean known apps:
     * SPECIAL_APP_CALENDAR and KNOWN_APP_PHONE are both 0. A value must therefore be read with the
     * method that produced it.
     */
    public static final int SPECIAL_APP_CALENDAR = 0;
    public static final int SPECIAL_APP_CLOCK = 1;
    public static final int SPECIAL_APP_CONTACTS = 2;
    public static final int SPECIAL_APP_GALLERY = 3;
    public static final int SPECIAL_APP_MUSIC = 4;
    public static final int SPECIAL_APP_PHONE = 5;
    public static final int SPECIAL_APP_SMS = 6;
    public static final int SPECIAL_APP_WEATHER = 7;


    /**
     * Source of the component's identity: getComponentInfo reads its activityInfo, serviceInfo or
     * providerInfo, and the label, icon and theme lookups all go through it.
     */
    private ResolveInfo mAppInfo;
    /**
     * Icon as a bitmap. It is null until loadIcon or restoreDetailsFrom sets it, and it is never
     * written to a parcel.
     */
    private Bitmap mIcon;
    private String mLabel;
    /**
     * Tile color as ARGB. null means no color was chosen, and 0 comes from the Color.TRANSPARENT
     * override; updateView replaces both with the default tile color.
     */
    private Integer mColor;
    /**
     * Set once loadDetails has run all three steps. updateView starts a background load only while
     * this flag is false.
     */
    private boolean mLoadedDetails = false;
    /**
     * Set by callers and carried through the parcel. mNew decides whether updateView shows the
     * new-text view.
     */
    private boolean mRecent = false;
    private boolean mNew = false;

    /**
     * Leaves the label, icon and color null; call loadDetails or restoreDetailsFrom before showing
     * the app.
     */
    public App(ResolveInfo appInfo) {
        mAppInfo = appInfo;
    }

    /**
     * Loads only the label here; the icon and color still need loadDetails.
     */
    public App(ResolveInfo appInfo, PackageManager packageManager) {
        mAppInfo = appInfo;
        loadLabel(packageManager);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one method
     * must be mirrored in the other. The label and color go through readValue so that null values
     * survive the trip.
     */
    protected App(Parcel in) {
        mAppInfo = in.readParcelable(ResolveInfo.class.getClassLoader());
        mLabel = (String) in.readValue(String.class.getClassLoader());
        mColor = (Integer) in.readValue(Integer.class.getClassLoader());
        mRecent = in.readInt() == 1;
        mNew = in.readInt() == 1;
    }


    /**
     * Builds an App for a launcher activity that may belong to another user profile. The exception
     * declared here is thrown when the component cannot be resolved, so callers must be ready to
     * handle it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public App(UserManager userManager, LauncherActivityInfo activityInfo, PackageManager packageManager) throws NullPointerException {
        // The serial number identifies the user profile that owns the activity. Only the intent
        // used for resolving carries it; getLauncherIntent() later builds its intent without a
        // profile extra.
        long serialNumber = userManager.getSerialNumberForUser(activityInfo.getUser());

        Intent mainIntent = getLauncherIntent(activityInfo.getComponentName(), serialNumber);

        // Resolving the explicit launcher intent yields the ResolveInfo that the rest of the class
        // depends on. The result is null when the package manager cannot resolve the component.
        mAppInfo = packageManager.resolveActivity(mainIntent, 0);
        // The label comes from the LauncherActivityInfo rather than from the package manager, and
        // it is set before the null check below.
        mLabel = activityInfo.getLabel().toString();

        // Throwing here means no App is ever created with a null mAppInfo, which getComponentType
        // and the other lookups dereference without checking.
        if (mAppInfo == null) {
            throw new NullPointerException("Error retrieving ResolveInfo from LauncherActivityInfo");
        }
    }


    /**
     * No file descriptors are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the read order of the parcel constructor. mIcon and mLoadedDetails
     * are left out, so a restored App reports hasLoadedDetails() as false and updateView loads its
     * details again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mAppInfo, flags);
        dest.writeValue(mLabel);
        dest.writeValue(mColor);
        // Booleans travel as the ints 1 and 0, and the reader treats only 1 as true.
        dest.writeInt(mRecent ? 1 : 0);
        dest.writeInt(mNew ? 1 : 0);
    }

    /**
     * Parcelable looks up this static field by name to rebuild App objects from a parcel.
     */
    @SuppressWarnings("unused")
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            return new App[size];
        }
    };


    public ResolveInfo getAppInfo() {
        return mAppInfo;
    }

    public String getLabel() {
        return mLabel;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    public Integer getColor() {
        return mColor;
    }

    public boolean isRecent() {
        return mRecent;
    }

    public void setRecent(boolean recent) {
        mRecent = recent;
    }

    public boolean isNew() {
        return mNew;
    }

    public void setNew(boolean aNew) {
        mNew = aNew;
    }

    /**
     * Copies the cached label, color and icon from another App. It does not touch mLoadedDetails,
     * mRecent or mNew, so a later updateView still loads details while this object's own flag is
     * false.
     */
    public void restoreDetailsFrom(App app) {
        mLabel = app.getLabel();
        mColor = app.getColor();
        mIcon = app.getIcon();
    }


    // ----- Details (label, icon, color) -----

    public boolean hasLoadedDetails() {
        // True only after loadDetails has run loadLabel, loadIcon and loadColor with no exception
        // escaping. restoreDetailsFrom does not set it.
        return mLoadedDetails;
    }

    /**
     * Convenience overload that uses the context's own PackageManager.
     */
    public void loadDetails(Context context, boolean overrideIcon, boolean colored, boolean coloredSystem, boolean overrideColor, boolean useAppColor, boolean useIconColor) {
        loadDetails(context, context.getPackageManager(), overrideIcon, colored, coloredSystem, overrideColor, useAppColor, useIconColor);
    }


    /**
     * The six flags pass straight through: overrideIcon goes to loadIcon, and the other five go to
     * loadColor.
     */
    public void loadDetails(Context context, PackageManager packageManager, boolean overrideIcon, boolean colored, boolean coloredSystem, boolean overrideColor, boolean useAppColor, boolean useIconColor) {
        // The order matters. loadColor may fall back to mIcon when it cannot decode the icon
        // resource, so loadIcon has to run first. The flag is set last, so an exception escaping
        // any step leaves it false.
        loadLabel(packageManager);
        loadIcon(context, packageManager, overrideIcon);
        loadColor(context, packageManager, colored, coloredSystem, overrideColor, useAppColor, useIconColor);
        mLoadedDetails = true;
    }


    /**
     * Any exception, for example from an uninstalled package, is swallowed and leaves mLabel as it
     * was, which is null on a fresh App.
     */
    public void loadLabel(PackageManager packageManager) {
        try {
            mLabel = mAppInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
        }
    }


    /**
     * Takes the bundled override icon first, when overrideIcon is set and getKnownApp recognizes
     * the package, and otherwise the icon from the ResolveInfo. The result is kept only as a
     * bitmap.
     */
    public void loadIcon(Context context, final PackageManager packageManager, boolean overrideIcon) {
        try {
            Drawable icon = null;

            if (overrideIcon) {
                icon = getOverrideIcon(context);
            }

            // Runs both when the override is off and when getOverrideIcon returned null, either
            // for an unrecognized app or after a failed resource load.
            if (icon == null) {
                icon = mAppInfo.loadIcon(packageManager);
            }

            if (icon != null) {
                // A BitmapDrawable already holds a bitmap, so that bitmap is reused as is, without
                // drawing.
                if (icon instanceof BitmapDrawable) {
                    mIcon = ((BitmapDrawable) icon).getBitmap();
                } else {
                    // Other drawables, such as vector or layered ones, are drawn at their
                    // intrinsic size into a new ARGB_8888 bitmap; a 48 by 48 drawable gives a 48
                    // by 48 bitmap.
                    int width = icon.getIntrinsicWidth();
                    int height = icon.getIntrinsicHeight();
                    final Bitmap bitmap = Bitmap.createBitmap(width, height,
                            Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(bitmap);
                    // setBounds must come before draw. Without it the drawable has empty bounds
                    // and paints nothing.
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                    mIcon = bitmap;
                }
            }
        } catch (OutOfMemoryError e) {
            // Only OutOfMemoryError is caught here, and in that case mIcon keeps its previous
            // value.
            e.printStackTrace();
        }
    }


    /**
     * Chooses the tile color in this order, and the first step that yields a non-null value wins.
     * First comes the fixed override color for recognized apps. Next, no color is used when
     * coloring is off, or when the app is a system app and system apps are not colored. Otherwise
     * the method tries the primary color from the app's theme, and finally the dominant border
     * color of its icon.
     */
    public void loadColor(Context context, PackageManager packageManager, boolean colored, boolean coloredSystem, boolean overrideColor, boolean useAppColor, boolean useIconColor) {
        Integer color = null;

        // Overrides are consulted only when coloring is on. getOverrideColor returns 0
        // (Color.TRANSPARENT) for many recognized apps. Because 0 is not null, it ends the search
        // here, and updateView later shows such tiles in the default color.
        if (colored && overrideColor) {
            color = getOverrideColor(context);
        }

        if (color != null) {
            mColor = color;
        } else {

            // mColor is cleared rather than left alone, so reloading with coloring switched off
            // removes a color set by an earlier load.
            if (!colored || (isSystemApp() && !coloredSystem)) {
                mColor = null;
            } else {
                try {
                    Bitmap appIconBitmap = null;

                    String packageName = getPackageName();

                    // The theme lookup needs the package's own resources, so it is skipped when
                    // there is no component info or app colors are disabled. appIconBitmap then
                    // stays null, and the icon step uses mIcon.
                    if (packageName != null && useAppColor) {
                        Resources res = packageManager
                                .getResourcesForApplication(packageName);
                        // attrs[0] is the app's own colorPrimary attribute; getIdentifier returns
                        // 0 when the package defines none. attrs[1] starts as the same id and,
                        // from Lollipop on, becomes the platform colorPrimary attribute. The app
                        // attribute is therefore tried first and the platform one second.
                        int[] attrs = new int[]{res.getIdentifier("colorPrimary", "attr", packageName),
                                res.getIdentifier("colorPrimary", "attr", packageName)};
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            attrs[1] = android.R.attr.colorPrimary;
                        }

                        // Creates a fresh Theme on the app's Resources and applies the
                        // application-level theme, so attributes resolve as they would inside that
                        // app.
                        Resources.Theme theme = res.newTheme();
                        theme.applyStyle(packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).theme,
                                false);

                        // obtainStyledAttributes returns values in the order of attrs, so index 0
                        // is the app attribute and index 1 is the fallback.
                        TypedArray ta = theme.obtainStyledAttributes(attrs);


                        // Reads attribute 0, falling back to attribute 1, and then to 0 when
                        // neither resolves. The listed constants and 0 are rejected, which leads
                        // on to the activity theme.
                        color = ta.getColor(0, ta.getColor(1, 0));
                        if (color == -1644826 || color == -14606047 || color == -14540254 || color == -657931 || color == 0) {
                            color = null;

                            // Only activities carry their own theme here. For services and
                            // providers, the color stays null once the application theme's color
                            // is rejected.
                            ComponentInfo componentInfo = getComponentInfo();
                            if (componentInfo instanceof ActivityInfo) {
                                ActivityInfo activityInfo = (ActivityInfo) componentInfo;

                                // The activity theme is applied to a new Theme, not on top of the
                                // application theme.
                                theme = res.newTheme();
                                theme.applyStyle(activityInfo.theme, false);

                                // The first TypedArray is recycled before it is replaced. The
                                // second one is recycled at the end of the block.
                                ta.recycle();
                                ta = theme.obtainStyledAttributes(attrs);
                                color = ta.getColor(0, ta.getColor(1, 0));
                                // Same rejection test as for the application theme. A rejected
                                // activity color leaves color null for the icon step.
                                if (color == -1644826 || color == -14606047 || color == -14540254 || color == -657931 || color == 0) {
                                    color = null;
                                }
                            }
                        }


                        try {
                            // Decodes the raw icon resource from the app's resources for the icon
                            // step. Failures, including running out of memory, only leave
                            // appIconBitmap null.
                            appIconBitmap = BitmapFactory.decodeResource(res, mAppInfo.getIconResource());
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                        }


                        ta.recycle();
                    }

                    // The icon step runs only when no theme color survived and icon colors are
                    // enabled. It prefers the decoded resource and falls back to mIcon, which
                    // loadDetails has already filled. extractColorFromIcon returns null for a null
                    // bitmap.
                    if (color == null && useIconColor) {
                        if (appIconBitmap == null && mIcon != null) {
                            appIconBitmap = mIcon;
                        }
                        color = extractColorFromIcon(appIconBitmap);
                    }
                } catch (Exception e) {
                    // A failure, such as an unknown package or a missing theme resource, ends the
                    // search. color keeps whatever value it held when the exception occurred,
                    // which may be null.
                    e.printStackTrace();
                }

                // Always overwrites mColor in this branch, so a null result clears a previous
                // color.
                mColor = color;
            }
        }
    }


    // ----- ComponentInfo / LauncherIntent -----

    @SuppressWarnings("deprecation")
    public int getComponentType() {
        // Checks the ResolveInfo fields in a fixed order: an activity wins over a service, and a
        // service over a provider, when more than one is set.
        if (mAppInfo.activityInfo != null) {
            return COMPONENT_TYPE_ACTIVITY;
        }

        if (mAppInfo.serviceInfo != null) {
            return COMPONENT_TYPE_SERVICE;
        }

        // providerInfo exists only from KitKat on; on older versions a provider resolves as
        // COMPONENT_TYPE_UNKNOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mAppInfo.providerInfo != null) {
            return COMPONENT_TYPE_PROVIDER;
        }

        return COMPONENT_TYPE_UNKNOWN;
    }

    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public ComponentInfo getComponentInfo() {
        // Stays null for COMPONENT_TYPE_UNKNOWN. The methods below treat null as having no package
        // or component name.
        ComponentInfo componentInfo = null;

        switch (getComponentType()) {
            case COMPONENT_TYPE_ACTIVITY:
                componentInfo = mAppInfo.activityInfo;
                break;

            case COMPONENT_TYPE_SERVICE:
                componentInfo = mAppInfo.serviceInfo;
                break;

            case COMPONENT_TYPE_PROVIDER:
                // Repeats the version check so the field is never read on older versions;
                // getComponentType already excludes them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    componentInfo = mAppInfo.providerInfo;
                }
                break;
        }

        return componentInfo;
    }


    /**
     * Fully qualified class name of the component, or null when there is no component info.
     */
    public String getComponentName() {
        ComponentInfo componentInfo = getComponentInfo();
        return componentInfo != null ? componentInfo.name : null;
    }


    /**
     * Package of the component, or null when there is no component info. getKnownApp, launch and
     * the settings and uninstall intents all key on it.
     */
    public String getPackageName() {
        ComponentInfo componentInfo = getComponentInfo();
        return componentInfo != null ? componentInfo.packageName : null;
    }


    /**
     * Two apps match only when both the component class and the package are non-null and equal.
     * Entries without component info never match anything, not even themselves.
     */
    public boolean isMatchingApp(App app) {
        String packageName = app.getPackageName();
        String componentName = app.getComponentName();

        return componentName != null && componentName.equals(getComponentName()) &&
                packageName != null && packageName.equals(getPackageName());
    }


    /**
     * Builds the launch intent from this app's own names. It returns null when either name is
     * missing, and it carries no profile extra.
     */
    public Intent getLauncherIntent() {
        String packageName = getPackageName();
        String componentName = getComponentName();

        return getLauncherIntent(packageName, componentName);
    }

    /**
     * Both names must be non-null; otherwise no intent is built and the result is null.
     */
    public static Intent getLauncherIntent(String packageName, String componentName) {
        Intent launcherIntent = null;

        if (packageName != null && componentName != null) {
            ComponentName componentNameInstance = new ComponentName(packageName, componentName);

            launcherIntent = getLauncherIntent(componentNameInstance);
        }

        return launcherIntent;
    }


    public static Intent getLauncherIntent(ComponentName componentName) {
        return getLauncherIntent(componentName, null);
    }

    /**
     * Builds an explicit MAIN/LAUNCHER intent. FLAG_ACTIVITY_NEW_TASK lets contexts that are not
     * an Activity start it, and FLAG_ACTIVITY_RESET_TASK_IF_NEEDED lets the system reset the
     * target's existing task when it judges that necessary. The profile serial is added only when
     * it is non-null; a null component gives a null intent.
     */
    public static Intent getLauncherIntent(ComponentName componentName, Long profileSerialNumber) {
        Intent launcherIntent = null;

        if (componentName != null) {
            launcherIntent = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(componentName)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            if (profileSerialNumber != null) {
                launcherIntent.putExtra(App.EXTRA_PROFILE, profileSerialNumber);
            }
        }

        return launcherIntent;
    }


    // ----- Launch / Uninstall -----

    public void launch(Context context, boolean increaseLaunchDate) {
        // Passes this app's own intent, package and type to the static method. Launch dates are
        // recorded per package, so two activities of one package share one row.
        launch(context, getLauncherIntent(), getPackageName(), getComponentType(), increaseLaunchDate);
    }

    /**
     * Services are started with startService, while activities, providers and unknown types all go
     * to startActivity. The transition and the launch-date write run only for an Activity context,
     * inside their own try, so their failures never show the not-installed toast.
     */
    public static void launch(Context context, Intent launcherIntent, String packageName, int componentType, boolean increaseLaunchDate) {
        try {
            switch (componentType) {
                case COMPONENT_TYPE_ACTIVITY:
                case COMPONENT_TYPE_PROVIDER:
                case COMPONENT_TYPE_UNKNOWN:
                    context.startActivity(launcherIntent);
                    break;

                case COMPONENT_TYPE_SERVICE:
                    context.startService(launcherIntent);
                    break;
            }

            if (context instanceof Activity) {
                try {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // The preference is stored as a string. The default "1" turns the custom
                    // animation on, and any other value keeps the system transition.
                    String launchTransition = preferences.getString("launch_transition", "1");

                    // overridePendingTransition has to follow the start call directly so the
                    // custom animation applies to this launch.
                    if (launchTransition.equals("1")) {
                        ((Activity) context).overridePendingTransition(R.anim.launch, R.anim.launch_out);
                    }

                    // Works as an upsert keyed by package: it updates the date of an existing row
                    // and inserts a new row only when the update touched none. Example: the first
                    // launch of a package updates 0 rows and inserts one; each later launch sets
                    // that row's date to the current time in milliseconds.
                    if (increaseLaunchDate) {
                        DbHelper dbHelper = new DbHelper(context);
                        SQLiteDatabase db = dbHelper.getReadableDatabase();

                        ContentValues launchDateValue = new ContentValues();
                        launchDateValue.put("date", System.currentTimeMillis());

                        int rowsAffected = db.update("launch_dates", launchDateValue,
                                "package = ?", new String[]{packageName});

                        if (rowsAffected < 1) {
                            launchDateValue.put("package", packageName);
                            db.insert("launch_dates", null, launchDateValue);
                        }

                        // The database and its helper are opened for each recorded launch and
                        // closed again right after the write.
                        db.close();
                        dbHelper.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (ActivityNotFoundException ae) {
            // Shown when no activity matches the explicit intent, for example because the app was
            // removed after the list was built.
            Toast.makeText(context, R.string.app_not_installed, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * True when the owning application has the FLAG_SYSTEM bit set. Apps without component info,
     * and any lookup failure, count as non-system. loadColor uses this to leave system apps
     * uncolored unless coloredSystem is set.
     */
    public boolean isSystemApp() {
        try {
            ComponentInfo componentInfo = getComponentInfo();
            if (componentInfo != null) {
                ApplicationInfo applicationInfo = getComponentInfo().applicationInfo;
                return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Opens the platform app-details screen through a package: URI. A failure to start it is
     * logged and reported with a toast.
     */
    public void viewAppInfo(Context context) {
        if (mAppInfo != null) {
            try {
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent appInfoIntent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                context.startActivity(appInfoIntent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, "Cannot launch settings", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Asks the system to uninstall the package. Unlike viewAppInfo, a failure to start the
     * activity is not caught here and reaches the caller.
     */
    public void uninstall(Context context) {
        if (mAppInfo != null) {
            Uri packageUri = Uri.parse("package:" + getPackageName());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            context.startActivity(uninstallIntent);
        }
    }


    // ----- Known app -----

    public int getKnownApp() {
        // Maps the package, and for some packages the component class, to a KNOWN_APP id. The
        // first matching branch wins, so the order of branches settles overlaps in packages that
        // hold several apps.
        String packageName = getPackageName();
        String componentName = getComponentName();

        if (packageName == null || componentName == null) {
            return UNKNOWN_APP;
        }

        // componentNamePart keeps the text from the last dot on, dot included; for a component
        // a.b.DialActivity it is .DialActivity. The phone and camera branches test this tail to
        // tell apart activities that share a package.
        String componentNamePart = componentName;
        if (componentName.length() >= componentName.lastIndexOf(".")) {
            componentNamePart = componentName.substring(componentName.lastIndexOf("."));
        }


        // Because && binds tighter than ||, the dialer and phone packages match on their own. The
        // contacts packages count as the phone only when the lowercased class tail contains dial,
        // phone or call; their other activities fall through to the contacts branch.
        if (packageName.equals("com.google.android.dialer") ||
                packageName.equals("com.android.dialer") ||
                packageName.equals("com.android.phone") ||
                packageName.equals("com.samsung.android.phone") ||
                (packageName.equals("com.google.android.contacts") ||
                        packageName.equals("com.android.contacts") ||
                        packageName.equals("com.samsung.android.contacts")) &&

                        (componentNamePart.toLowerCase().contains("dial") || componentNamePart.toLowerCase().contains("phone") || componentNamePart.toLowerCase().contains("call"))) {
            return KNOWN_APP_PHONE;

        } else if (packageName.equals("com.google.android.contacts") ||
                packageName.equals("com.android.contacts") ||
                packageName.equals("com.samsung.android.contacts")) {
            return KNOWN_APP_CONTACTS;

        } else if (packageName.equals("com.google.android.apps.messaging") ||
                packageName.equals("com.android.messaging") ||
                packageName.equals("com.android.mms")) {
            return KNOWN_APP_SMS;

        } else if (packageName.equals("com.android.chrome")) {
            return KNOWN_APP_GOOGLE_CHROME;

        } else if (packageName.equals("com.google.android.calendar") ||
                packageName.equals("com.android.calendar") ||
                packageName.equals("com.samsung.android.calendar")) {
            return KNOWN_APP_CALENDAR;

        } else if (packageName.equals("com.google.android.calculator") ||
                packageName.equals("com.sec.android.app.popupcalculator") ||
                packageName.equals("com.android.calculator2") ||
                packageName.equals("com.oneplus.calculator")) {
            return KNOWN_APP_CALCULATOR;

        } else if (packageName.equals("com.google.android.GoogleCamera") ||
                packageName.equals("com.android.camera") ||
                packageName.equals("com.sec.android.app.camera") ||
                packageName.equals("org.cyanogenmod.snap") ||
                packageName.equals("com.oneplus.camera") ||
                (packageName.equals("com.android.gallery3d") ||
                        packageName.equals("com.android.gallery"))
                        && componentNamePart.toLowerCase().contains("camera")) {
            // The camera packages match outright. The two gallery packages in this condition match
            // only for activities whose class tail contains camera.
            return KNOWN_APP_CAMERA;

        } else if (packageName.equals("com.google.android.deskclock") ||
                packageName.equals("com.android.deskclock") ||
                packageName.equals("com.sec.android.app.clockpackage") ||
                packageName.equals("com.oneplus.deskclock")) {
            return KNOWN_APP_CLOCK;

        } else if (packageName.equals("com.android.providers.downloads.ui") ||
                packageName.equals("com.android.documentsui")) {
            return KNOWN_APP_DOWNLOADS;

        } else if (packageName.equals("com.google.android.apps.docs")) {
            return KNOWN_APP_GOOGLE_DRIVE;

        } else if (packageName.equals("com.google.android.gm")) {
            return KNOWN_APP_GMAIL;

        } else if (packageName.equals("com.google.android.googlequicksearchbox")) {
            // The search package holds two entries. A component whose name ends in
            // .VoiceSearchActivity, which is exactly 20 characters, is voice search, and anything
            // else is search. The length check keeps substring from failing on shorter names.
            if (componentName.length() >= 20 &&
                    componentName.substring(componentName.length() - 20).equals(".VoiceSearchActivity")) {
                return KNOWN_APP_VOICE_SEARCH;
            } else {
                return KNOWN_APP_GOOGLE_SEARCH;
            }

        } else if (packageName.equals("com.google.android.apps.photos")) {
            return KNOWN_APP_GOOGLE_PHOTOS;

        } else if (packageName.equals("com.google.android.talk")) {
            return KNOWN_APP_GOOGLE_HANGOUTS;

        } else if (packageName.equals("com.google.android.apps.genie.geniewidget")) {
            return KNOWN_APP_GOOGLE_NEWS;

        } else if (packageName.equals("com.android.settings")) {
            return KNOWN_APP_SETTINGS;

        } else if (packageName.equals("com.google.android.youtube")) {
            return KNOWN_APP_YOUTUBE;

        } else if (packageName.equals("com.google.android.apps.youtube.gaming")) {
            return KNOWN_APP_YOUTUBE_GAMING;

        } else if (packageName.equals("com.google.android.apps.maps")) {
            return KNOWN_APP_GOOGLE_MAPS;

        } else if (packageName.equals("com.google.android.apps.docs.editors.docs")) {
            return KNOWN_APP_GOOGLE_DOCS;

        } else if (packageName.equals("com.google.android.apps.docs.editors.sheets")) {
            return KNOWN_APP_GOOGLE_SHEETS;

        } else if (packageName.equals("com.google.android.apps.docs.editors.slides")) {
            return KNOWN_APP_GOOGLE_SLIDES;

        } else if (packageName.equals("com.google.android.keep")) {
            return KNOWN_APP_GOOGLE_KEEP;

        } else if (packageName.equals("com.android.vending")) {
            return KNOWN_APP_GOOGLE_PLAY_STORE;

        } else if (packageName.equals("com.google.android.music")) {
            return KNOWN_APP_GOOGLE_PLAY_MUSIC;

        } else if (packageName.equals("com.google.android.apps.magazines")) {
            return KNOWN_APP_GOOGLE_PLAY_NEWSSTAND;

        } else if (packageName.equals("com.google.android.videos")) {
            return KNOWN_APP_GOOGLE_PLAY_MOVIES;

        } else if (packageName.equals("com.google.android.play.games")) {
            return KNOWN_APP_GOOGLE_PLAY_GAMES;

        } else if (packageName.equals("com.google.android.apps.books")) {
            return KNOWN_APP_GOOGLE_PLAY_BOOKS;

        } else if (packageName.equals("com.google.android.apps.chromecast.app")) {
            return KNOWN_APP_GOOGLE_HOME;

        } else if (packageName.equals("com.google.android.projection.gearhead")) {
            return KNOWN_APP_ANDROID_AUTO;

        } else if (packageName.equals("com.google.android.apps.plus")) {
            return KNOWN_APP_GOOGLE_PLUS;

        } else if (packageName.equals("com.google.android.apps.fireball")) {
            return KNOWN_APP_GOOGLE_ALLO;

        } else if (packageName.equals("com.google.android.apps.tachyon")) {
            return KNOWN_APP_GOOGLE_DUO;

        } else if (packageName.equals("com.azure.authenticator")) {
            return KNOWN_APP_MICROSOFT_AUTHENTICATOR;

        } else if (packageName.equals("com.microsoft.cortana")) {
            return KNOWN_APP_CORTANA;

        } else if (packageName.equals("com.microsoft.office.outlook")) {
            return KNOWN_APP_MICROSOFT_OUTLOOK;

        } else if (packageName.equals("com.microsoft.office.onenote")) {
            return KNOWN_APP_MICROSOFT_ONENOTE;

        } else if (packageName.equals("com.microsoft.office.officehub")) {
            return KNOWN_APP_MICROSOFT_OFFICE;

        } else if (packageName.equals("com.microsoft.office.word")) {
            return KNOWN_APP_MICROSOFT_WORD;

        } else if (packageName.equals("com.microsoft.office.excel")) {
            return KNOWN_APP_MICROSOFT_EXCEL;

        } else if (packageName.equals("com.microsoft.office.powerpoint")) {
            return KNOWN_APP_MICROSOFT_POWERPOINT;

        } else if (packageName.equals("com.microsoft.office.officelens")) {
            return KNOWN_APP_MICROSOFT_OFFICE_LENS;

        } else if (packageName.equals("com.microsoft.office.officeremote")) {
            return KNOWN_APP_MICROSOFT_OFFICE_REMOTE;

        } else if (packageName.equals("com.microsoft.rdc.android")) {
            return KNOWN_APP_MICROSOFT_REMOTE_DESKTOP;

        } else if (packageName.equals("com.microsoft.skydrive")) {
            return KNOWN_APP_MICROSOFT_ONEDRIVE;

        } else if (packageName.equals("com.skype.raider")) {
            return KNOWN_APP_SKYPE;

        } else if (packageName.equals("com.microsoft.translator")) {
            return KNOWN_APP_MICROSOFT_TRANSLATOR;

        } else if (packageName.equals("com.microsoft.amp.apps.bingnews")) {
            return KNOWN_APP_MSN_NEWS;

        } else if (packageName.equals("com.microsoft.amp.apps.bingfinance")) {
            return KNOWN_APP_MSN_FINANCE;

        } else if (packageName.equals("com.microsoft.amp.apps.bingweather")) {
            return KNOWN_APP_MSN_WEATHER;

        } else if (packageName.equals("com.microsoft.amp.apps.bingsports")) {
            return KNOWN_APP_MSN_SPORTS;

        } else if (packageName.equals("com.microsoft.xboxmusic")) {
            return KNOWN_APP_MICROSOFT_GROOVE;

        } else if (packageName.equals("com.microsoft.xle")) {
            return KNOWN_APP_XBOX;

        } else if (packageName.equals("com.microsoft.xboxone.smartglass")) {
            return KNOWN_APP_XBOX_ONE_SMARTGLASS;

        } else if (packageName.equals("com.microsoft.smartglass")) {
            return KNOWN_APP_XBOX_360_SMARTGLASS;

        } else if (packageName.equals("pl.solidexplorer2")) {
            return KNOWN_APP_SOLID_EXPLORER;

        } else if (packageName.equals("com.netflix.mediaclient")) {
            return KNOWN_APP_NETFLIX;

        } else if (packageName.equals("com.ebay.mobile")) {
            return KNOWN_APP_EBAY;

        } else if (packageName.equals("com.facebook.katana")) {
            return KNOWN_APP_FACEBOOK;

        } else if (packageName.equals("com.facebook.orca")) {
            return KNOWN_APP_FACEBOOK_MESSENGER;

        } else if (packageName.equals("com.instagram.android")) {
            return KNOWN_APP_INSTAGRAM;

        } else if (packageName.equals("net.flixster.android")) {
            return KNOWN_APP_FLIXSTER;

        } else if (packageName.equals("com.here.app.maps")) {
            return KNOWN_APP_HERE_MAPS;

        } else if (packageName.equals("com.twitter.android")) {
            return KNOWN_APP_TWITTER;

        } else if (packageName.equals("bbc.mobile.weather")) {
            return KNOWN_APP_BBC_WEATHER;

        } else if (packageName.equals("com.android.email") ||
                packageName.equals("com.samsung.android.email.provider")) {
            return KNOWN_APP_EMAIL;

        } else if (packageName.equals("com.cyanogenmod.filemanager") ||
                packageName.equals("com.oneplus.filemanager") ||
                packageName.equals("com.sec.android.app.myfiles")) {
            return KNOWN_APP_FILE_EXPLORER;

        } else if ((packageName.equals("com.android.gallery") ||
                packageName.equals("com.android.gallery3d") ||
                packageName.equals("com.oneplus.gallery") ||
                packageName.equals("com.cooliris.media") ||
                packageName.equals("com.sec.android.gallery3d") ||
                packageName.equals("com.sec.android.gallery") ||
                packageName.equals("com.htc.album")) &&
                !componentName.toLowerCase().contains("camera")) {
            // Gallery packages qualify only when the full lowercased component name does not
            // contain camera, so a camera activity in one of these packages is never labeled as
            // the gallery.
            return KNOWN_APP_GALLERY;

        } else if (packageName.equals("com.cyanogenmod.eleven")) {
            return KNOWN_APP_MUSIC;

        } else if (packageName.equals("com.evernote")) {
            return KNOWN_APP_EVERNOTE;

        } else {
            // Unlisted packages get UNKNOWN_APP, which getOverrideIcon and getOverrideColor answer
            // with null. Such apps keep their own icon and go through the theme and icon color
            // steps.
            return UNKNOWN_APP;
        }
    }


    // ----- Special app types -----

    public int getSpecialAppType() {
        // Groups known apps by role; for example, all three music ids give SPECIAL_APP_MUSIC. Apps
        // without a role return UNKNOWN_APP (-2), a number that no SPECIAL_APP constant uses.
        int knownApp = getKnownApp();

        switch (knownApp) {
            case KNOWN_APP_GALLERY:
            case KNOWN_APP_GOOGLE_PHOTOS:
                return SPECIAL_APP_GALLERY;

            case KNOWN_APP_GOOGLE_PLAY_MUSIC:
            case KNOWN_APP_MICROSOFT_GROOVE:
            case KNOWN_APP_MUSIC:
                return SPECIAL_APP_MUSIC;

            case KNOWN_APP_PHONE:
                return SPECIAL_APP_PHONE;

            case KNOWN_APP_CONTACTS:
                return SPECIAL_APP_CONTACTS;

            case KNOWN_APP_SMS:
                return SPECIAL_APP_SMS;

            case KNOWN_APP_MSN_WEATHER:
            case KNOWN_APP_BBC_WEATHER:
                return SPECIAL_APP_WEATHER;

            case KNOWN_APP_CLOCK:
                return SPECIAL_APP_CLOCK;

            case KNOWN_APP_CALENDAR:
                return SPECIAL_APP_CALENDAR;

            default:
                return UNKNOWN_APP;
        }
    }


    // ----- Tiles -----

    public Drawable getOverrideIcon(Context context) {
        // Looks up the replacement icon for this app's known id. null means there is no
        // replacement, and loadIcon then uses the app's own icon.
        int knownApp = getKnownApp();
        return getOverrideIcon(context, knownApp);
    }


    /**
     * Each case loads a bundled mipmap, using Context.getDrawable from Lollipop on, which applies
     * the context theme, and the theme-less Resources.getDrawable before that. Unlisted ids,
     * including UNKNOWN_APP, and a null id return null. A failed load is logged and also returns
     * null.
     */
    public Drawable getOverrideIcon(Context context, Integer knownApp) {
        try {
            if (knownApp != null) {
             switch (knownApp) {
                    case App.KNOWN_APP_PHONE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_phone) :
                                context.getResources().getDrawable(R.mipmap.ic_phone);

                    case App.KNOWN_APP_GOOGLE_CHROME:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_chrome) :
                                context.getResources().getDrawable(R.mipmap.ic_chrome);

                    case App.KNOWN_APP_SMS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_messenger_new) :
                                context.getResources().getDrawable(R.mipmap.ic_messenger_new);

                    case App.KNOWN_APP_CONTACTS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_contacts_new) :
                                context.getResources().getDrawable(R.mipmap.ic_contacts_new);

                    case App.KNOWN_APP_CALENDAR:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_calendar) :
                                context.getResources().getDrawable(R.mipmap.ic_calendar);

                    case App.KNOWN_APP_CALCULATOR:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_calculator) :
                                context.getResources().getDrawable(R.mipmap.ic_calculator);

                    case App.KNOWN_APP_CAMERA:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_camera) :
                                context.getResources().getDrawable(R.mipmap.ic_camera);

                    case App.KNOWN_APP_CLOCK:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_clock) :
                                context.getResources().getDrawable(R.mipmap.ic_clock);

                    case App.KNOWN_APP_DOWNLOADS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_downloads) :
                                context.getResources().getDrawable(R.mipmap.ic_downloads);

                    case App.KNOWN_APP_GOOGLE_DRIVE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_drive) :
                                context.getResources().getDrawable(R.mipmap.ic_drive);

                    case App.KNOWN_APP_GMAIL:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_gmail) :
                                context.getResources().getDrawable(R.mipmap.ic_gmail);

                    case App.KNOWN_APP_VOICE_SEARCH:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_voice_search) :
                                context.getResources().getDrawable(R.mipmap.ic_voice_search);

                    case App.KNOWN_APP_GOOGLE_SEARCH:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google) :
                                context.getResources().getDrawable(R.mipmap.ic_google);

                    case App.KNOWN_APP_GOOGLE_PHOTOS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_photos) :
                                context.getResources().getDrawable(R.mipmap.ic_google_photos);

                    case App.KNOWN_APP_GOOGLE_HANGOUTS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_hangouts) :
                                context.getResources().getDrawable(R.mipmap.ic_hangouts);

                    case App.KNOWN_APP_GOOGLE_NEWS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_news) :
                                context.getResources().getDrawable(R.mipmap.ic_news);

                    case App.KNOWN_APP_SETTINGS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_settings) :
                                context.getResources().getDrawable(R.mipmap.ic_settings);

                    case App.KNOWN_APP_YOUTUBE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_youtube) :
                                context.getResources().getDrawable(R.mipmap.ic_youtube);

                    case App.KNOWN_APP_YOUTUBE_GAMING:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_youtube_gaming) :
                                context.getResources().getDrawable(R.mipmap.ic_youtube_gaming);

                    case App.KNOWN_APP_GOOGLE_MAPS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_maps) :
                                context.getResources().getDrawable(R.mipmap.ic_maps);

                    case App.KNOWN_APP_GOOGLE_DOCS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_docs) :
                                context.getResources().getDrawable(R.mipmap.ic_google_docs);

                    case App.KNOWN_APP_GOOGLE_SHEETS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_sheets) :
                                context.getResources().getDrawable(R.mipmap.ic_google_sheets);

                    case App.KNOWN_APP_GOOGLE_SLIDES:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_slides) :
                                context.getResources().getDrawable(R.mipmap.ic_google_slides);

                    case App.KNOWN_APP_GOOGLE_KEEP:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_keep) :
                                context.getResources().getDrawable(R.mipmap.ic_google_keep);

                    case App.KNOWN_APP_GOOGLE_PLAY_STORE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_store) :
                                context.getResources().getDrawable(R.mipmap.ic_play_store);

                    case App.KNOWN_APP_GOOGLE_PLAY_MUSIC:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_music) :
                                context.getResources().getDrawable(R.mipmap.ic_play_music);

                    case App.KNOWN_APP_GOOGLE_PLAY_NEWSSTAND:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_newsstand) :
                                context.getResources().getDrawable(R.mipmap.ic_play_newsstand);

                    case App.KNOWN_APP_GOOGLE_PLAY_MOVIES:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_movies) :
                                context.getResources().getDrawable(R.mipmap.ic_play_movies);

                    case App.KNOWN_APP_GOOGLE_PLAY_GAMES:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_games) :
                                context.getResources().getDrawable(R.mipmap.ic_play_games);

                    case App.KNOWN_APP_GOOGLE_PLAY_BOOKS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_play_books) :
                                context.getResources().getDrawable(R.mipmap.ic_play_books);

                    case App.KNOWN_APP_GOOGLE_HOME:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_home) :
                                context.getResources().getDrawable(R.mipmap.ic_google_home);

                    case App.KNOWN_APP_ANDROID_AUTO:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_android_auto) :
                                context.getResources().getDrawable(R.mipmap.ic_android_auto);

                    case App.KNOWN_APP_GOOGLE_PLUS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_plus) :
                                context.getResources().getDrawable(R.mipmap.ic_google_plus);

                    case App.KNOWN_APP_GOOGLE_ALLO:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_allo) :
                                context.getResources().getDrawable(R.mipmap.ic_google_allo);

                    case App.KNOWN_APP_GOOGLE_DUO:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_google_duo) :
                                context.getResources().getDrawable(R.mipmap.ic_google_duo);

                    case App.KNOWN_APP_MICROSOFT_AUTHENTICATOR:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_authenticator) :
                                context.getResources().getDrawable(R.mipmap.ic_authenticator);

                    case App.KNOWN_APP_CORTANA:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_cortana) :
                                context.getResources().getDrawable(R.mipmap.ic_cortana);

                    case App.KNOWN_APP_MICROSOFT_OUTLOOK:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_outlook) :
                                context.getResources().getDrawable(R.mipmap.ic_outlook);

                    case App.KNOWN_APP_MICROSOFT_ONENOTE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_onenote) :
                                context.getResources().getDrawable(R.mipmap.ic_onenote);

                    case App.KNOWN_APP_MICROSOFT_OFFICE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_office) :
                                context.getResources().getDrawable(R.mipmap.ic_office);

                    case App.KNOWN_APP_MICROSOFT_WORD:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_word) :
                                context.getResources().getDrawable(R.mipmap.ic_word);

                    case App.KNOWN_APP_MICROSOFT_EXCEL:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_excel) :
                                context.getResources().getDrawable(R.mipmap.ic_excel);

                    case App.KNOWN_APP_MICROSOFT_POWERPOINT:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_powerpoint) :
                                context.getResources().getDrawable(R.mipmap.ic_powerpoint);

                    case App.KNOWN_APP_MICROSOFT_OFFICE_LENS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_office_lens) :
                                context.getResources().getDrawable(R.mipmap.ic_office_lens);

                    case App.KNOWN_APP_MICROSOFT_OFFICE_REMOTE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_office_remote) :
                                context.getResources().getDrawable(R.mipmap.ic_office_remote);

                    case App.KNOWN_APP_MICROSOFT_REMOTE_DESKTOP:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_remote_desktop) :
                                context.getResources().getDrawable(R.mipmap.ic_remote_desktop);

                    case App.KNOWN_APP_MICROSOFT_ONEDRIVE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_onedrive) :
                                context.getResources().getDrawable(R.mipmap.ic_onedrive);

                    case App.KNOWN_APP_SKYPE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_skype) :
                                context.getResources().getDrawable(R.mipmap.ic_skype);

                    case App.KNOWN_APP_MICROSOFT_TRANSLATOR:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_microsoft_translator) :
                                context.getResources().getDrawable(R.mipmap.ic_microsoft_translator);

                    case App.KNOWN_APP_MSN_NEWS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_msn_news) :
                                context.getResources().getDrawable(R.mipmap.ic_msn_news);

                    case App.KNOWN_APP_MSN_FINANCE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_msn_money) :
                                context.getResources().getDrawable(R.mipmap.ic_msn_money);

                    case App.KNOWN_APP_MSN_WEATHER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_msn_weather) :
                                context.getResources().getDrawable(R.mipmap.ic_msn_weather);

                    case App.KNOWN_APP_MSN_SPORTS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_msn_sport) :
                                context.getResources().getDrawable(R.mipmap.ic_msn_sport);

                    case App.KNOWN_APP_MICROSOFT_GROOVE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_groove) :
                                context.getResources().getDrawable(R.mipmap.ic_groove);

                    case App.KNOWN_APP_XBOX:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_xbox_live) :
                                context.getResources().getDrawable(R.mipmap.ic_xbox_live);

                    case App.KNOWN_APP_XBOX_ONE_SMARTGLASS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_xbox_one_smartglass) :
                                context.getResources().getDrawable(R.mipmap.ic_xbox_one_smartglass);

                    case App.KNOWN_APP_XBOX_360_SMARTGLASS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_xbox_360_smartglass) :
                                context.getResources().getDrawable(R.mipmap.ic_xbox_360_smartglass);

                    case App.KNOWN_APP_SOLID_EXPLORER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_solid_explorer) :
                                context.getResources().getDrawable(R.mipmap.ic_solid_explorer);

                    case App.KNOWN_APP_NETFLIX:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_netflix_small) :
                                context.getResources().getDrawable(R.mipmap.ic_netflix_small);

                    case App.KNOWN_APP_EBAY:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_ebay) :
                                context.getResources().getDrawable(R.mipmap.ic_ebay);

                    case App.KNOWN_APP_FACEBOOK:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_facebook) :
                                context.getResources().getDrawable(R.mipmap.ic_facebook);

                    case App.KNOWN_APP_FACEBOOK_MESSENGER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_facebbok_messenger) :
                                context.getResources().getDrawable(R.mipmap.ic_facebbok_messenger);

                    case App.KNOWN_APP_INSTAGRAM:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_instagram) :
                                context.getResources().getDrawable(R.mipmap.ic_instagram);

                    case App.KNOWN_APP_FLIXSTER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_flixster) :
                                context.getResources().getDrawable(R.mipmap.ic_flixster);

                    case App.KNOWN_APP_HERE_MAPS:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_here_maps) :
                                context.getResources().getDrawable(R.mipmap.ic_here_maps);

                    case App.KNOWN_APP_TWITTER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_twitter) :
                                context.getResources().getDrawable(R.mipmap.ic_twitter);

                    case App.KNOWN_APP_BBC_WEATHER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_bbc_weather) :
                                context.getResources().getDrawable(R.mipmap.ic_bbc_weather);

                    case App.KNOWN_APP_EMAIL:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_mail) :
                                context.getResources().getDrawable(R.mipmap.ic_mail);

                    case App.KNOWN_APP_FILE_EXPLORER:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_file_explorer) :
                                context.getResources().getDrawable(R.mipmap.ic_file_explorer);

                    case App.KNOWN_APP_GALLERY:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_gallery) :
                                context.getResources().getDrawable(R.mipmap.ic_gallery);

                    case App.KNOWN_APP_MUSIC:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_music) :
                                context.getResources().getDrawable(R.mipmap.ic_music);

                    case App.KNOWN_APP_EVERNOTE:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                context.getDrawable(R.mipmap.ic_evernote) :
                                context.getResources().getDrawable(R.mipmap.ic_evernote);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Looks up the fixed tile color for this app's known id; the overload below explains the three
     * kinds of result.
     */
    public Integer getOverrideColor(Context context) {
        int knownApp = getKnownApp();
        return getOverrideColor(context, knownApp);
    }


    /**
     * Returns one of three results. The first is a fixed ARGB color parsed from a hex string. The
     * second is Color.TRANSPARENT (0) for the apps in the group further down. The third is null
     * for everything else. loadColor keeps any non-null result, so 0 stops the theme and icon
     * lookups and updateView then paints the default tile color, while null lets those lookups
     * run.
     */
    public Integer getOverrideColor(Context context, Integer knownApp) {
        if (knownApp != null) {
            switch (knownApp) {
                case App.KNOWN_APP_MSN_NEWS:
                    return Color.parseColor("#d13438");

                case App.KNOWN_APP_MSN_FINANCE:
                    return Color.parseColor("#10893e");

                case App.KNOWN_APP_MSN_WEATHER:
                    return Color.parseColor("#0063b1");

                case App.KNOWN_APP_MSN_SPORTS:
                    return Color.parseColor("#49409a");

                case App.KNOWN_APP_MICROSOFT_OFFICE:
                    return Color.parseColor("#eb3c00");

                case App.KNOWN_APP_MICROSOFT_ONENOTE:
                    return Color.parseColor("#7f397b");

                case App.KNOWN_APP_MICROSOFT_WORD:
                    return Color.parseColor("#2c5898");

                case App.KNOWN_APP_MICROSOFT_POWERPOINT:
                    return Color.parseColor("#d04727");

                case App.KNOWN_APP_MICROSOFT_REMOTE_DESKTOP:
                    return Color.parseColor("#d24726");

                case App.KNOWN_APP_MICROSOFT_EXCEL:
                    return Color.parseColor("#207347");

                case App.KNOWN_APP_MICROSOFT_OFFICE_LENS:
                    return Color.parseColor("#da3b01");

                case App.KNOWN_APP_MICROSOFT_OFFICE_REMOTE:
                    return Color.parseColor("#dc3c00");

                case App.KNOWN_APP_XBOX:
                    return Color.parseColor("#107c10");

                case App.KNOWN_APP_XBOX_ONE_SMARTGLASS:
                    return Color.parseColor("#008a00");

                case App.KNOWN_APP_XBOX_360_SMARTGLASS:
                    return Color.parseColor("#008a00");

                case App.KNOWN_APP_GOOGLE_PLAY_MUSIC:
                    return Color.parseColor("#ef6c00");

                case App.KNOWN_APP_GOOGLE_PLAY_NEWSSTAND:
                    return Color.parseColor("#5363fd");

                case App.KNOWN_APP_GOOGLE_PLAY_MOVIES:
                    return Color.parseColor("#ed3b3b");

                case App.KNOWN_APP_GOOGLE_PLAY_GAMES:
                    return Color.parseColor("#4e802b");

                case App.KNOWN_APP_GOOGLE_PLAY_BOOKS:
                    return Color.parseColor("#039be5");

                case App.KNOWN_APP_GOOGLE_DUO:
                    return Color.parseColor("#3e82f7");

                case App.KNOWN_APP_GOOGLE_ALLO:
                    return Color.parseColor("#ffca28");

                case App.KNOWN_APP_YOUTUBE:
                    return Color.parseColor("#e62117");

                case App.KNOWN_APP_YOUTUBE_GAMING:
                    return Color.parseColor("#e62117");

                case App.KNOWN_APP_NETFLIX:
                    return Color.parseColor("#000000");

                case App.KNOWN_APP_EBAY:
                    return Color.parseColor("#FFFFFF");

                case App.KNOWN_APP_FACEBOOK:
                    return Color.parseColor("#3b5998");

                case App.KNOWN_APP_FACEBOOK_MESSENGER:
                    return Color.parseColor("#0084ff");

                case App.KNOWN_APP_INSTAGRAM:
                    return Color.parseColor("#325c86");

                case App.KNOWN_APP_TWITTER:
                    return Color.parseColor("#1da1f2");

                case App.KNOWN_APP_LLOYDS_BANK:
                    return Color.parseColor("#FFFFFF");

                case App.KNOWN_APP_EVERNOTE:
                    return Color.parseColor("#5fb336");

                case App.KNOWN_APP_PINTREST:
                    return Color.parseColor("#c82528");

                case App.KNOWN_APP_YAHOO_MAIL:
                    return Color.parseColor("#410092");

                case App.KNOWN_APP_FLIXSTER:
                    return Color.parseColor("#2971b2");


                // This group returns 0, not null, so these apps skip the theme and icon color
                // steps even when those steps are enabled.
                case App.KNOWN_APP_LAUNCHER_10:
                case App.KNOWN_APP_PHONE:
                case App.KNOWN_APP_CONTACTS:
                case App.KNOWN_APP_SMS:
                case App.KNOWN_APP_GOOGLE_CHROME:
                case App.KNOWN_APP_CALENDAR:
                case App.KNOWN_APP_CALCULATOR:
                case App.KNOWN_APP_CAMERA:
                case App.KNOWN_APP_CLOCK:
                case App.KNOWN_APP_DOWNLOADS:
                case App.KNOWN_APP_GOOGLE_DRIVE:
                case App.KNOWN_APP_VOICE_SEARCH:
                case App.KNOWN_APP_GOOGLE_SEARCH:
                case App.KNOWN_APP_GOOGLE_PHOTOS:
                case App.KNOWN_APP_GOOGLE_NEWS:
                case App.KNOWN_APP_SETTINGS:
                case App.KNOWN_APP_GOOGLE_MAPS:
                case App.KNOWN_APP_GOOGLE_PLAY_STORE:
                case App.KNOWN_APP_GOOGLE_HOME:
                case App.KNOWN_APP_ANDROID_AUTO:
                case App.KNOWN_APP_MICROSOFT_AUTHENTICATOR:
                case App.KNOWN_APP_CORTANA:
                case App.KNOWN_APP_MICROSOFT_OUTLOOK:
                case App.KNOWN_APP_MICROSOFT_ONEDRIVE:
                case App.KNOWN_APP_SKYPE:
                case App.KNOWN_APP_MICROSOFT_TRANSLATOR:
                case App.KNOWN_APP_MICROSOFT_GROOVE:
                case App.KNOWN_APP_SOLID_EXPLORER:
                case App.KNOWN_APP_HERE_MAPS:
                case App.KNOWN_APP_BBC_WEATHER:
                case App.KNOWN_APP_EMAIL:
                case App.KNOWN_APP_FILE_EXPLORER:
                case App.KNOWN_APP_GALLERY:
                case App.KNOWN_APP_MUSIC:
                case App.KNOWN_APP_SHAZAM:
                    return Color.TRANSPARENT;


                default:
                    // Recognized apps that appear in neither group return null, as unknown apps
                    // do, and get their color from the theme or the icon.
                    return null;
            }
        } else {
            return null;
        }
    }


    /**
     * Finds the dominant opaque color along the icon's border. The method scans frames of growing
     * thickness (4, 8, 12 and so on, below half the width) and counts every fully opaque pixel in
     * the current frame in a shared map. It stops widening once enough pixels and at least two
     * colors have been counted. The most frequent color is returned only when it exceeds 40
     * percent of the counted pixels; otherwise, and for a null bitmap, the result is null.
     */
    public static Integer extractColorFromIcon(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int indexSize = 4;
            // Bitmaps narrower than 10 pixels get a maxBorderSize of 4 or less, so no pass runs,
            // the map stays empty, and the method returns null.
            int maxBorderSize = (width / 2);

            int numberOfPixels = 0;
            HashMap<Integer, Integer> colors = new HashMap<>();

            // maxX is the frame thickness of the current pass and grows in steps of 4 while it
            // stays below width / 2. A 48-pixel-wide icon allows passes at 4, 8, 12, 16 and 20.
            for (int maxX = indexSize; maxX < maxBorderSize; maxX = maxX + indexSize) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // A pixel belongs to the frame when it lies within maxX of any edge. Each
                        // pass rescans the whole frame without clearing the map or the total, so
                        // pixels near the edge are counted once per pass and weigh more than inner
                        // ones.
                        if (y < maxX || y >= (height - maxX) || x < maxX || x >= (width - maxX)) {
                            int pixelColor = bitmap.getPixel(x, y);
                            // Pixels with any transparency, such as rounded corners or empty
                            // padding, are ignored; a fully transparent frame leaves every count
                            // at zero.
                            if (Color.alpha(pixelColor) < 255) {
                                continue;
                            }

                            int count = 0;
                            if (colors.containsKey(pixelColor)) {
                                count = colors.get(pixelColor);
                            }
                            // Counts are kept per exact ARGB value, so shades that differ by one
                            // step count as different colors.
                            colors.put(pixelColor, count + 1);

                            numberOfPixels++;
                        }
                    }
                }

                // Stopping needs at least (2w + 2h) * 4 counted pixels and two colors. For a fully
                // opaque 48 by 48 icon the threshold is 768. The first pass counts 2304 - 40*40 =
                // 704 pixels, so a second pass adds 2304 - 32*32 = 1280. The total of 1984 then
                // stops the loop if two colors were seen.
                if (numberOfPixels < (((width * 2) + (height * 2)) * 4) || colors.size() < 2) {
                    continue;
                }

                break;
            }

            // A frame of a single color gives null, even though the border is entirely that color.
            if (colors.size() >= 2) {
                Iterator<Map.Entry<Integer, Integer>> entries = colors.entrySet().iterator();
                Integer mostCommonColor = null;
                float mostCommonColorPercentage = 0;
                while (entries.hasNext()) {
                    Map.Entry<Integer, Integer> entry = entries.next();

                    // percentage is the color's share of all counted pixels, including repeats
                    // across passes. Example: 900 of 1984 gives about 45.4 and passes the cutoff,
                    // while 700 gives about 35.3. Only a strictly higher share replaces the
                    // leader, so among equal counts the color the HashMap yields first wins.
                    float percentage = (Float.parseFloat(Integer.toString(entry.getValue())) / numberOfPixels) * 100;
                    if (percentage > mostCommonColorPercentage) {
                        mostCommonColor = entry.getKey();
                        mostCommonColorPercentage = percentage;
                    }

                    // Entries are removed while iterating, so the map is empty once the loop ends.
                    entries.remove();
                }

                // The 40 percent cutoff means that a border split among several colors gives no
                // color, and the tile falls back to the default color.
                if (mostCommonColor != null && mostCommonColorPercentage > 40) {
                    return mostCommonColor;
                }
            }
        }

        return null;
    }


    // ----- List item view -----

    public int getLayoutRes() {
        // Layout for one list row. updateView looks for the label, new_text, icon and iconWrapper
        // ids inside the row it is given.
        return R.layout.list_app;
    }


    public int getViewId() {
        // View id that goes with getLayoutRes for the row's wrapper.
        return R.id.appWrapper;
    }


    /**
     * Binds whatever is cached now, so the row appears at once, possibly with a null label or
     * icon. It then loads missing details off the main thread and binds again. The tag is set
     * first so the later callback can tell whether the row still belongs to this app or has been
     * reused for another one.
     */
    public void updateView(final Context context, final View view, final boolean transparentTiles, int defaultTileColor, final boolean overrideIcon, final boolean colored, final boolean coloredSystem, final boolean overrideColor, final boolean useAppColor, final boolean useIconColor) {
        view.setTag(this);

        TextView labelView = view.findViewById(R.id.label);
        TextView newTextView = view.findViewById(R.id.new_text);
        ImageView iconView = view.findViewById(R.id.icon);
        View iconWrapperView = view.findViewById(R.id.iconWrapper);

        // Each child view is optional; a row without a label, badge, icon or wrapper simply skips
        // that part.
        if (labelView != null) {
            labelView.setText(getLabel());
        }

        if (newTextView != null) {
            // GONE rather than INVISIBLE, so the badge takes no space when the app is not new.
            newTextView.setVisibility(isNew() ? View.VISIBLE : View.GONE);
        }

        if (iconView != null) {
            iconView.setImageBitmap(getIcon());
        }

        // null and 0 both fall back to defaultTileColor; 0 is the value the Color.TRANSPARENT
        // override stores.
        Integer color = getColor();
        if (color == null || color == 0) {
            color = defaultTileColor;
        }

        if (iconWrapperView != null) {
            iconWrapperView.setBackgroundColor(color);
        }


        // The load runs in doInBackground, off the main thread. The flags are captured from this
        // call, so the load uses the same settings as the binding that started it.
        if (!hasLoadedDetails()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Failures are swallowed. If an exception escapes loadDetails,
                        // hasLoadedDetails stays false and the callback below does not bind again.
                        loadDetails(context, overrideIcon, colored, coloredSystem, overrideColor, useAppColor, useIconColor);
                    } catch (Exception e) {
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // onPostExecute runs on the main thread. App defines no equals of its own, so
                    // the tag check compares object identity, and a row that was bound to another
                    // app in the meantime is left alone. The second binding sees hasLoadedDetails
                    // as true and starts no further task.
                    try {
                        // A failed load stays failed: updating again would only start another load
                        if (hasLoadedDetails() && view.getTag().equals(App.this)) {
                            updateView(context, view, transparentTiles, defaultTileColor, overrideIcon, colored, coloredSystem, overrideColor, useAppColor, useIconColor);
                        }
                    } catch (Exception e) {
                    }
                }
            }.execute();
        }
    }
}
