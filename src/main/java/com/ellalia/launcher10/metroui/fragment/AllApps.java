/*
 * Builds the all-apps page of the launcher: a fragment that loads every launchable activity in the
 * background, splits off up to three recently installed ones, sorts the rest by label and feeds
 * them to a sectioned, lettered list. onCreateView wires the views and listeners, then starts
 * loadAppsList, whose result replaces the contents of the shared mAdapter. Search, the letter grid
 * and the long-press popup all read from that same adapter. Typing swaps the sectioned list for a
 * flat filtered list, and tapping a section header opens a letter grid that scrolls the list to a
 * chosen section. Pinning, pager locking and navigation bar sizes come from the host activity when
 * it implements the matching interface or is a Start.
 */
package com.ellalia.launcher10.metroui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.R;
import com.ellalia.launcher10.metroui.Start;
import com.ellalia.launcher10.metroui.adapter.AppsAdapter;
import com.ellalia.launcher10.metroui.adapter.AppsWithHeadersAdapter;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.listener.StartListener;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.view.HeaderListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AllApps extends Fragment {

    /**
     * Callbacks the host activity implements to pin or unpin an app and to report whether one is
     * already pinned. The popup menu calls isAppPinned to decide which of the two actions to keep,
     * and calls the other two methods only when the host implements this interface.
     */
    public interface AllAppsListener {
        void onPinApp(final App app);
        void onUnpinApp(final App app);
        boolean isAppPinned(final App app);
    }

    /**
     * When true, onSaveInstanceState leaves the app list out of the bundle. It is set just before
     * an app is launched and cleared again in onStart, so the list is parcelled only on saves that
     * a launch did not cause.
     */
    private boolean mQuickSaveInstanceState = false;
    /**
     * Whether the letter grid is open. It is saved and restored across recreation so that
     * onViewCreated can reopen the grid without animation.
     */
    private boolean mLettersGridVisible = false;

    /**
     * Sectioned adapter that holds the current app list. It is created once and reused when the
     * view is rebuilt. It is the source for search results, for the letters the grid enables and
     * for the saved state.
     */
    private AppsWithHeadersAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the grid flag is restored here; the app list is read from the same bundle later, in
        // onCreateView.
        if(savedInstanceState != null && savedInstanceState.containsKey("letters_grid_visible")) {
            mLettersGridVisible = savedInstanceState.getBoolean("letters_grid_visible");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A restarted fragment clears the quick-save flag, so the next save stores the full list
        // again.
        mQuickSaveInstanceState = false;
    }

    public void setQuickSaveInstanceState(final boolean quickSaveInstanceState) {
        this.mQuickSaveInstanceState = quickSaveInstanceState;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The list is skipped on quick saves and before any adapter exists. Otherwise the
        // adapter's whole list is parcelled so a recreated view can show it at once.
        if(!this.mQuickSaveInstanceState && mAdapter != null) {
            outState.putParcelableArrayList("apps", this.mAdapter.getApps());
        }

        // The grid flag is saved on every path, quick or not.
        outState.putBoolean("letters_grid_visible", mLettersGridVisible);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        // Reopens the grid without animation after recreation. showHeaderLettersGrid needs
        // getView(), which the fragment sets once onCreateView has returned and before this
        // callback runs.
        if (mLettersGridVisible) {
            showHeaderLettersGrid(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start_apps, container, false);
        if(rootView != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Only the tile_wallpaper and none styles paint a solid background. With the default
            // wallpaper style the root keeps the background it was inflated with.
            if (prefs.getString("background_style", "wallpaper").equals("tile_wallpaper")
                    || prefs.getString("background_style", "wallpaper").equals("none")) {
                // Falls back to fully transparent when the theme's colorBackground does not
                // resolve to a plain colour int, for example when it points at a drawable.
                int backgroundColor = 0x0;
                TypedValue typedValue = new TypedValue();
                getActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
                if(typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                    backgroundColor = typedValue.data;
                }
                rootView.setBackgroundColor(backgroundColor);
            }

            final HeaderListView listView = (HeaderListView) rootView.findViewById(R.id.allAppsList);
            final RelativeLayout searchTextWrapper = (RelativeLayout) rootView.findViewById(R.id.searchTextWrapper);
            final EditText searchBox = (EditText) rootView.findViewById(R.id.searchText);
            final RelativeLayout allAppsListWrapper = (RelativeLayout) rootView.findViewById(R.id.allAppsListWrapper);
            final ListView filteredList = (ListView) rootView.findViewById(R.id.filteredAppsList);
            final TextView filteredAppsListMessage = (TextView) rootView.findViewById(R.id.filteredAppsListMessage);
            final RelativeLayout letterGridWrapper = (RelativeLayout) rootView.findViewById(R.id.allAppsLetterChoiceWrapper);
            final GridView letterGrid = (GridView) rootView.findViewById(R.id.allAppsLetterChoiceGrid);

            if(listView != null) {
                ArrayList<App> initialApps = null;
                // Initial list, in order of priority: the saved bundle, then the list of the
                // adapter kept from a previous view, then an empty list. loadAppsList replaces it
                // shortly afterwards in every case.
                if(savedInstanceState != null && savedInstanceState.containsKey("apps")) {
                    initialApps = savedInstanceState.getParcelableArrayList("apps");
                }
                if(initialApps == null) {
                    if(mAdapter != null) {
                        initialApps = mAdapter.getApps();
                    } else {
                        initialApps = new ArrayList<>();
                    }
                }

                // Without a Start host, isLandscape stays false and navSize stays 0, so the
                // portrait branch runs with no extra padding added.
                boolean isLandscape = false;
                int navSize = 0;
                if(getActivity() instanceof Start) {
                    isLandscape = ((Start)getActivity()).isLandscape();
                    if(isLandscape) {
                        navSize = ((Start)getActivity()).getNavigationBarSize().x;
                    } else {
                        navSize = ((Start)getActivity()).getNavigationBarSize().y;
                    }
                }

                // In landscape the navigation bar's x size is added to the right padding of the
                // search box and list wrappers, e.g. a right padding of 16 with a bar of 48
                // becomes 64.
                if(isLandscape) {
                    searchTextWrapper.setPadding(searchTextWrapper.getPaddingLeft(), searchTextWrapper.getPaddingTop(), searchTextWrapper.getPaddingRight() + navSize, searchTextWrapper.getPaddingBottom());
                    allAppsListWrapper.setPadding(allAppsListWrapper.getPaddingLeft(), allAppsListWrapper.getPaddingTop(), allAppsListWrapper.getPaddingRight() + navSize, allAppsListWrapper.getPaddingBottom());
                } else {
                    // In portrait the bottom padding moves from the outer HeaderListView onto its
                    // inner ListView, plus navSize, so the padding sits inside the scrolling list.
                    // If the outer padding is 0 or less, the inner list's own padding is the base.
                    // Example: outer 16 and bar 48 give an inner bottom of 64 and an outer bottom
                    // of 0.
                    int btmPadding = listView.getPaddingBottom();
                    ListView listViewInner = listView.getListView();
                    if(listViewInner != null) {
                        if(btmPadding <= 0) {
                            btmPadding = listViewInner.getPaddingBottom();
                        }
                        listViewInner.setPadding(listViewInner.getPaddingLeft(), listViewInner.getPaddingTop(), listViewInner.getPaddingRight(), btmPadding + navSize);
                    }
                    listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), 0);
                    // The filtered list has no inner list, so its own bottom padding simply grows
                    // by navSize.
                    filteredList.setPadding(filteredList.getPaddingLeft(), filteredList.getPaddingTop(), filteredList.getPaddingRight(), filteredList.getPaddingBottom() + navSize);
                }
                // The page starts unfiltered: search results, the no-results message and the
                // letter grid all stay hidden until they are needed.
                filteredList.setVisibility(View.GONE);
                filteredAppsListMessage.setVisibility(View.GONE);
                letterGridWrapper.setVisibility(View.GONE);

                filteredList.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // Any change of scroll state hides the keyboard and drops focus but keeps
                        // the typed text, so the current results stay on screen.
                        resetSearchBox(false);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });

                searchBox.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every text change filters again from scratch through searchApps,
                        // including a change to empty, which restores the sectioned list.
                        searchApps(s);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

                filteredList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Items are read through the adapter, and only App items launch, so any
                        // other row type is ignored.
                        Adapter adapter = parent.getAdapter();
                        Object appObj = adapter.getItem(position);
                        if (appObj instanceof App) {
                            // Marks the coming save as quick so that launching an app does not
                            // parcel the whole list.
                            setQuickSaveInstanceState(true);
                            ((App) appObj).launch(getActivity(), true);
                        }
                    }
                });

                filteredList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // Returns true only for App rows. The long press is then consumed and the
                        // list does not also fire an item click.
                        boolean consumed = false;
                        Adapter adapter = parent.getAdapter();
                        Object appObj = adapter.getItem(position);
                        if(appObj instanceof App) {
                            showAppPopupMenu((App)appObj, view);
                            consumed = true;
                        }
                        return consumed;
                    }
                });

                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        resetSearchBox(false);
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                });

                letterGridWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the wrapper area around the grid closes the grid.
                        hideHeaderLettersGrid();
                    }
                });

                letterGrid.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean eventConsumed = false;

                        AbsListView gridView = (AbsListView)v;
                        // A touch-down that lands on no cell (pointToPosition gives -1, such as
                        // the blank space after the last letter) closes the grid and is consumed.
                        // Touches on cells return false, so the grid still turns them into item
                        // clicks.
                        if(gridView.pointToPosition((int) event.getX(), (int) event.getY()) == -1 && event.getAction() == MotionEvent.ACTION_DOWN) {
                            hideHeaderLettersGrid();
                            eventConsumed = true;
                        }

                        return eventConsumed;
                    }
                });

                letterGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The grid's items are the section header strings themselves, so the
                        // tapped cell's text is the section to scroll to.
                        String letter = parent.getAdapter().getItem(position).toString();
                        scrollAppsListToLetter(letter);
                    }
                });

                if(mAdapter == null) {
                    // Created only when no adapter exists yet, so it survives view rebuilds. Its
                    // overrides refer to this fragment rather than to any one set of views.
                    mAdapter = new AppsWithHeadersAdapter(getActivity(), initialApps) {
                        @Override
                        protected void processData() {
                            // After the base class regroups its data, a check runs one second
                            // later. It walks the flat item list and remembers the last header
                            // string. For each non-recent app it works out the section the app
                            // should sit in. The first app whose expected section differs from the
                            // header above it triggers loadAppsList and ends the scan. Example: an
                            // app labelled zoom directly under header Y expects Z, so the list is
                            // reloaded. Any exception is printed and ignored.
                            super.processData();

                            // reload the list if an app ended up under the wrong header letter
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String[] headerLetters = getHeaderLetters();
                                        String prevHeaderLetter = "";
                                        for (int i = 0; i < getCount(); i++) {
                                            Object item = getItem(i);
                                            if (item instanceof String) {
                                                String headerLetter = (String) item;
                                                prevHeaderLetter = headerLetter;
                                            } else if (item instanceof App) {
                                                App checkApp = (App) item;
                                                if(!checkApp.isRecent() && checkApp.getLabel() != null) {
                                                    String initialLetter = "";
                                                    if (checkApp.getLabel().length() > 0) {
                                                        // An empty label leaves the letter as "", which the
                                                        // search below does not find, so such apps are
                                                        // expected under #.
                                                        initialLetter = checkApp.getLabel().substring(0, 1).toUpperCase();
                                                    }
                                                    // binarySearch is valid because getHeaderLetters is
                                                    // in ascending order. A negative result means the
                                                    // first character is not A to Z, as with a digit, so
                                                    // the app is expected under #.
                                                    if (Arrays.binarySearch(headerLetters, initialLetter) < 0) {
                                                        initialLetter = "#";
                                                    }
                                                    if(!initialLetter.equals(prevHeaderLetter)) {
                                                        loadAppsList();
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } catch(Exception e) {
                                       e.printStackTrace();
                                    }
                                }
                            }, 1000);
                        }

                        @Override
                        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
                            // A null row item is treated as a tap on a section header. It opens
                            // the letter grid unless the header is "-".
                            App app = mAdapter.getRowItem(section, row);
                            if(app != null) {
                                setQuickSaveInstanceState(true);
                                app.launch(getActivity(), true);
                            } else {
                                String headerLetter = mAdapter.getSectionHeaderItem(section);
                                if (headerLetter != null && !headerLetter.equals("-")) {
                                    showHeaderLettersGrid();
                                }
                            }
                        }

                        @Override
                        public boolean onRowItemLongClick(AdapterView<?> parent, View view, int section, int row, long id) {
                            boolean eventConsumed = false;
                            // Only app rows open the popup and consume the press; long presses on
                            // headers return false.
                            App app = mAdapter.getRowItem(section, row);
                            if(app != null) {
                                showAppPopupMenu(app, view);
                                eventConsumed = true;
                            }

                            return eventConsumed;
                        }
                    };
                }
                // The adapter is set before the load starts, so the initial list shows at once and
                // is then replaced.
                listView.setAdapter(mAdapter);
                // loadAppsList needs an attached activity for its package manager and preferences.
                // If none is attached yet, a background task polls for up to 10 seconds and then
                // loads anyway. In that case loadAppsList yields an empty list if the activity is
                // still missing.
                if(getActivity() !=  null) {
                    loadAppsList(); // load async
                } else {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            long startTime = System.currentTimeMillis();
                            while(getActivity() == null && System.currentTimeMillis() < startTime + (10 * 1000)) { // 10 seconds

                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            loadAppsList(); // load async
                        }
                    }.execute();
                }
            }
        }
        return rootView;
    }

    /**
     * Returns one App per launchable activity. On Lollipop and later it asks LauncherApps for the
     * activities of every user profile, which includes managed profiles. If that throws, the
     * ACTION_MAIN/CATEGORY_LAUNCHER query is run as well and its results are appended. A null
     * context gives an empty list.
     */
    public static ArrayList<App> getInstalledApps(final Context context) {
        ArrayList<App> apps = new ArrayList<>();

        if(context != null) {
            PackageManager pm = context.getPackageManager();

            boolean loadSuccessful = false;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
                    UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    for (UserHandle profile : userManager.getUserProfiles()) {
                        List<LauncherActivityInfo> infos = launcherApps.getActivityList(null, profile);
                        for (LauncherActivityInfo info : infos) {
                            apps.add(new App(userManager, info, pm));
                        }
                    }
                    // The flag is set only after every profile has been read. Any exception on the
                    // way leads to the intent query below.
                    loadSuccessful = true;
                } catch(Exception e) {
                    e.printStackTrace();
                    loadSuccessful = false;
                }
            }
            if(!loadSuccessful) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> availableActivities = pm.queryIntentActivities(intent, 0);
                for (ResolveInfo ri : availableActivities) {
                    apps.add(new App(ri, pm));
                }
            }
        }

        return apps;
    }

    /**
     * Rebuilds the list off the main thread and swaps it into mAdapter in onPostExecute. An app
     * installed within the last seven days is marked new unless launch_dates records a launch at
     * or after its install. A non-system app installed after the last clear of recent apps also
     * gets a separate recent copy. The result holds up to three recent copies, newest first, then
     * all apps sorted by label.
     */
    public void loadAppsList() {
        new AsyncTask<Void, Void, ArrayList<App>>() {
            @Override
            protected ArrayList<App> doInBackground(Void... params) {
                // Holding the fragment's lock means two calls, for example one started by the
                // processData check, never build their lists at the same time.
                synchronized(AllApps.this) {
                    ArrayList<App> apps = new ArrayList<>();

                    Activity activity = getActivity();
                    if (activity != null) {
                        PackageManager pm = activity.getPackageManager();
                        if (pm != null) {
                            Calendar recentDate = Calendar.getInstance();
                            // Sets the date seven days back. Calendar spills a day of month below
                            // 1 into the previous month, e.g. the 3rd, with a 30-day previous
                            // month, becomes the 26th of that month.
                            recentDate.set(Calendar.DAY_OF_MONTH, recentDate.get(Calendar.DAY_OF_MONTH) - 7);
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            Calendar clearedRecentDate = Calendar.getInstance();
                            // The time recent apps were last cleared, read from preferences. A
                            // recent entry must be installed at or after both this and the
                            // seven-day cut-off.
                            clearedRecentDate.setTimeInMillis(prefs.getLong("last_cleared_recent_apps", recentDate.get(Calendar.DAY_OF_MONTH)));

                            ArrayList<App> recentApps = new ArrayList<>();
                            ArrayList<App> allAppsList = new ArrayList<>();
                            for (App app : getInstalledApps(getActivity())) {
                                String packageName = app.getPackageName();
                                // The package named here is left out of both lists entirely.
                                if (!packageName.equals("com.ellalia.launcher10.metroui")) {
                                    try {
                                        // getPackageInfo throws when the package can no longer be
                                        // found. The outer catch then skips the new and recent
                                        // checks, but the app is still restored and added below.
                                        PackageInfo pi = pm.getPackageInfo(packageName, 0);
                                        long installTime = pi.firstInstallTime;
                                        if (installTime >= recentDate.getTimeInMillis()) {
                                            if (installTime >= clearedRecentDate.getTimeInMillis()) {
                                                if (!app.isSystemApp()) {
                                                    // The recent entry is a separate App built from the
                                                    // same info, so flagging it as recent leaves the
                                                    // alphabetical entry untouched.
                                                    App recentApp = new App(app.getAppInfo(), pm);
                                                    recentApp.setRecent(true);
                                                    try {
                                                        // Copies details from the first entry already in the
                                                        // adapter that matches and has the same new and
                                                        // recent flags, so whatever restoreDetailsFrom
                                                        // carries over survives the reload. Any exception
                                                        // here is ignored and the fresh entry is used as
                                                        // built.
                                                        for (App checkApp : mAdapter.getApps()) {
                                                            if (recentApp.isMatchingApp(checkApp)) {
                                                                if (recentApp.isNew() == checkApp.isNew() && recentApp.isRecent() == checkApp.isRecent()) {
                                                                    recentApp.restoreDetailsFrom(checkApp);
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {

                                                    }
                                                    recentApps.add(recentApp);
                                                }
                                            }
                                            // Every app inside the seven-day window starts as new.
                                            // A launch_dates row dated at or after the install
                                            // clears the flag. Example: install time 1000 and
                                            // launch 1500 means not new; a launch at 900, before a
                                            // reinstall, leaves it new.
                                            app.setNew(true);
                                            try {
                                                // A helper and a database are opened and closed for
                                                // each app. Any error in this block leaves the app
                                                // marked new.
                                                DbHelper database = new DbHelper(getActivity());
                                                SQLiteDatabase db = database.getReadableDatabase();
                                                String[] whereArgs = new String[]{packageName};
                                                Cursor c = db.query("launch_dates", null, "package = ?", whereArgs, null, null, null);
                                                if (c != null) {
                                                    if (c.getCount() > 0 && c.moveToFirst()) {
                                                        // Only the first row found for the package is read.
                                                        long date = c.getLong(c.getColumnIndex("date"));
                                                        if (date >= installTime) {
                                                            app.setNew(false);
                                                        }
                                                    }
                                                    c.close();
                                                }
                                                db.close();
                                                database.close();
                                            } catch (Exception e) {

                                            }
                                        }
                                    } catch (Exception e) {

                                    }
                                    // Does the same detail restore for the main alphabetical
                                    // entry. Apps outside the window have new and recent false
                                    // here, so they match old entries with the same flags.
                                    try {
                                        for(App checkApp : mAdapter.getApps()) {
                                            if(app.isMatchingApp(checkApp)) {
                                                if(app.isNew() == checkApp.isNew() && app.isRecent() == checkApp.isRecent()) {
                                                    app.restoreDetailsFrom(checkApp);
                                                    break;
                                                }
                                            }
                                        }
                                    } catch(Exception e) {

                                    }
                                    allAppsList.add(app);
                                }
                            }

                            // sort apps
                            class SortApps implements Comparator<App> {
                                /**
                                 * Must stay in ascending order for binarySearch.
                                 */
                                private String[] mAlphabet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

                                @Override
                                public int compare(App app1, App app2) {
                                    boolean app1InAlphabet = false;
                                    boolean app2InAlphabet = false;
                                    if (app1.getLabel().length() > 0) {
                                        if (Arrays.binarySearch(mAlphabet, app1.getLabel().substring(0, 1).toUpperCase()) >= 0) {
                                            app1InAlphabet = true;
                                        } else {
                                            app1InAlphabet = false;
                                        }
                                    } else {
                                        app1InAlphabet = false;
                                    }
                                    if (app2.getLabel().length() > 0) {
                                        if (Arrays.binarySearch(mAlphabet, app2.getLabel().substring(0, 1).toUpperCase()) >= 0) {
                                            app2InAlphabet = true;
                                        } else {
                                            app2InAlphabet = false;
                                        }
                                    } else {
                                        app2InAlphabet = false;
                                    }

                                    int res = 1;
                                    if (app1InAlphabet && app2InAlphabet) { // both apps have a letter as the first char
                                        res = app1.getLabel().toLowerCase().compareTo(app2.getLabel().toLowerCase());
                                    } else if (app1InAlphabet) { // only app1 has a letter as the first char
                                        // A positive result places app1 after app2, so the app
                                        // starting with a letter goes later.
                                        res = 1; // app2 first
                                    } else if (app2InAlphabet) { // only app2 has a letter as the first char
                                        res = -1; // app1 first
                                    } else { // neither app1 or app2 have a letter as the first char
                                        res = app1.getLabel().toLowerCase().compareTo(app2.getLabel().toLowerCase());
                                    }

                                    return res;
                                }
                            }
                            Collections.sort(allAppsList, new SortApps());

                            // sort recent apps
                            class SortRecent implements Comparator<App> {
                                /**
                                 * Newest first install first. If either package lookup throws, the
                                 * error is printed and the pair compares equal. Example: install
                                 * times 2000 and 1000 put the 2000 app first.
                                 */
                                @Override
                                public int compare(App app1, App app2) {
                                    int res = 0;

                                    try {
                                        String packageName1 = app1.getPackageName();
                                        PackageInfo packageInfo1 = pm.getPackageInfo(packageName1, 0);
                                        long installTime1 = packageInfo1.firstInstallTime;

                                        String packageName2 = app2.getPackageName();
                                        PackageInfo packageInfo2 = pm.getPackageInfo(packageName2, 0);
                                        long installTime2 = packageInfo2.firstInstallTime;

                                        if (installTime1 != installTime2) {
                                            if (installTime1 < installTime2) {
                                                res = 1; // app2 (newer) first
                                            } else {
                                                res = -1; // app1 (newer) first
                                            }
                                        } else {
                                            res = 0; // same time, order doesn't matter
                                        }
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }

                                    return res;
                                }
                            }
                            Collections.sort(recentApps, new SortRecent());

                            // only allow 3 recent apps
                            int num = 0;
                            // Only the three newest recent entries are kept and placed ahead of
                            // the alphabetical list; e.g. five recent installs add just the three
                            // latest.
                            for (App app: recentApps) {
                                apps.add(app);
                                num++;
                                if (num >= 3) {
                                    // limit hit, break
                                    break;
                                }
                            }

                            for (App app: allAppsList) {
                                apps.add(app);
                            }
                        }
                    }

                    return apps;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<App> apps) {
                // onPostExecute runs on the main thread, where the adapter's contents are replaced
                // with a clear followed by addAll. If there is no adapter, the result is dropped.
                if(mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.addAll(apps);
                }
            }
        }.execute();
    }

    /**
     * Inflates the app menu into a MenuBuilder and removes actions that do not apply. The
     * remaining items appear as a list in a focusable PopupWindow two thirds of the screen wide. A
     * tap dismisses the popup, then sends pin or unpin to the host or opens app info or uninstall.
     */
    public void showAppPopupMenu(final App app, final View view) {
        final ListView listView = new ListView(getActivity());
        listView.setDivider(null);
        TypedArray typedArray = getActivity().getTheme().obtainStyledAttributes(
                new int[]{
                        R.attr.drawableListApp,
                        R.attr.drawableContextMenuBg
                });
        // Index 0 of the typed array is the list selector and index 1 the popup background. Both
        // are read before recycle().
        int selectorResourceId = typedArray.getResourceId(0, R.drawable.list_app);
        listView.setSelector(selectorResourceId);

        final MenuBuilder menu = new MenuBuilder(getActivity());
        final MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.app, menu);

        // Without app info, both the info and uninstall actions are removed. System apps lose only
        // uninstall.
        if(app.getAppInfo() == null) {
            menu.removeItem(R.id.action_app_info);
            menu.removeItem(R.id.action_uninstall);
        } else {
            if (app.isSystemApp()) {
                menu.removeItem(R.id.action_uninstall);
            }
        }

        // Exactly one of pin and unpin remains. When the host is not an AllAppsListener, pin is
        // kept and tapping it does nothing.
        if(getActivity() instanceof AllAppsListener && ((AllAppsListener)getActivity()).isAppPinned(app)) {
            menu.removeItem(R.id.action_pin_start);
        } else {
            menu.removeItem(R.id.action_unpin_start);
        }

        Point size = new Point();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // Width is the screen width divided by 1.5, rounded, e.g. 1080 gives 720.
        final PopupWindow popup = new PopupWindow(listView, (int) Math.round((size.x / 1.5)), RelativeLayout.LayoutParams.WRAP_CONTENT);
        int drawableResourceId = typedArray.getResourceId(1, R.drawable.context_menu_bg);
        typedArray.recycle();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setBackgroundDrawable(getActivity().getTheme().getDrawable(drawableResourceId));
        } else {
            popup.setBackgroundDrawable(getActivity().getResources().getDrawable(drawableResourceId));
        }

        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();

                // The tapped position is looked up with menu.getItem, which counts the items left
                // after the removals above.
                MenuItem menuItem = menu.getItem(position);
                if (menuItem != null) {
                    switch(menuItem.getItemId()) {
                        case R.id.action_pin_start:
                            if(AllApps.this.getActivity() instanceof AllAppsListener) {
                                ((AllAppsListener)AllApps.this.getActivity()).onPinApp(app);
                            }
                            break;
                        case R.id.action_unpin_start:
                            if(AllApps.this.getActivity() instanceof AllAppsListener) {
                                ((AllAppsListener)AllApps.this.getActivity()).onUnpinApp(app);
                            }
                            break;
                        case R.id.action_app_info:
                            app.viewAppInfo(AllApps.this.getActivity());
                            break;
                        case R.id.action_uninstall:
                            app.uninstall(AllApps.this.getActivity());
                            break;
                    }
                }
            }
        });

        // Each menu item is shown as its toString text in a standard one-line row.
        listView.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, menu.getVisibleItems()));

        final Rect rect = new Rect();
        // The pressed row's on-screen rectangle is captured now and used later to place the popup.
        view.getGlobalVisibleRect(rect);

        // The popup is first shown at 0,0 only so its content can be measured. On the first layout
        // the listener removes itself, dismisses the popup and shows it again, centred
        // horizontally. It goes above the row when the row's bottom is within one popup height of
        // the screen bottom; otherwise it drops down under the row. Example: height 1920, popup
        // 400 and row bottom 1700 exceed 1520, so it shows at rect.top minus 400.
        popup.getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                popup.getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (!popup.isAboveAnchor() && rect.bottom > size.y - popup.getContentView().getHeight()) {
                    popup.dismiss();
                    popup.showAtLocation(view, Gravity.NO_GRAVITY, (size.x - (int)Math.round(size.x / 1.5)) / 2, rect.top - popup.getContentView().getHeight());
                } else {
                    popup.dismiss();
                    // showAsDropDown offsets are relative to the anchor, so rect.left is
                    // subtracted to reach the centred x: (1080 - 720) / 2 = 180 on a 1080 screen.
                    popup.showAsDropDown(view, ((size.x - (int)Math.round(size.x / 1.5)) / 2) - rect.left, 0);
                }
            }
        });

        popup.showAtLocation((View)view.getParent(), Gravity.NO_GRAVITY, 0, 0);
    }

    public void scrollAppListToTop() {
        if(getView() != null) {
            HeaderListView listView = (HeaderListView) getView().findViewById(R.id.allAppsList);
            if (listView != null && listView.getListView() != null) {
                // Selecting position 0 jumps the inner list to its first item, which works whether
                // or not the adapter has loaded.
                listView.getListView().setSelection(0);
            }
        }
    }

    /**
     * Returns a new ascending array on every call, and the binarySearch calls depend on that
     * order. # is not part of it and is added separately where it is needed.
     */
    public static String[] getHeaderLetters() {
        return new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
    }

    public boolean isHeaderLettersGridVisible() {
        return mLettersGridVisible;
    }

    public void showHeaderLettersGrid() {
        showHeaderLettersGrid(true);
    }

    public void showHeaderLettersGrid(final boolean animate) {
        if(getView() != null) {
            final RelativeLayout letterGridWrapper = (RelativeLayout) getView().findViewById(R.id.allAppsLetterChoiceWrapper);
            final RelativeLayout letterGridMargin = (RelativeLayout) getView().findViewById(R.id.allAppsLetterChoiceMargin);
            final GridView letterGrid = (GridView) getView().findViewById(R.id.allAppsLetterChoiceGrid);
            if (mAdapter != null && letterGridWrapper != null && letterGrid != null) {
                // The flag is set and the pager locked even when the grid is already showing. The
                // setup below runs only while the grid is GONE.
                mLettersGridVisible = true;
                if (getActivity() instanceof StartListener) {
                    ((StartListener) getActivity()).onLockViewPager();
                }
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) letterGridMargin.getLayoutParams();
                if (letterGridWrapper.getVisibility() == View.GONE) {
                    ArrayList<String> headers = new ArrayList<>();
                    // Grid entries are # followed by A to Z, 27 in all.
                    headers.add("#");
                    headers.addAll(Arrays.asList(getHeaderLetters()));
                    letterGrid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.grid_letter, R.id.letter, headers) {
                        @Override
                        public boolean areAllItemsEnabled() {
                            return true;
                        }

                        @Override
                        public boolean isEnabled(int position) {
                            // Letters with no section in the current list are disabled. They do
                            // not fire clicks and are drawn in their disabled state.
                            return mAdapter.getSections().contains(getItem(position));
                        }

                        @NonNull
                        @Override
                        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            view.setEnabled(isEnabled(position));
                            return view;
                        }
                    });

                    boolean isLandscape = false;
                    int navSize = 0;
                    if(getActivity() instanceof Start) {
                        isLandscape = ((Start)getActivity()).isLandscape();
                        if(isLandscape) {
                            navSize = ((Start)getActivity()).getNavigationBarSize().x;
                        } else {
                            navSize = ((Start)getActivity()).getNavigationBarSize().y;
                        }
                    }

                    // The top margin leaves room for the status bar. The navigation bar's size
                    // goes to the right margin in landscape and to the bottom margin in portrait.
                    if(isLandscape) {
                        llp.leftMargin = 0;
                        llp.topMargin = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
                        llp.rightMargin = navSize;
                        llp.bottomMargin = 0;
                    } else {
                        llp.leftMargin = 0;
                        llp.topMargin = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
                        llp.rightMargin = 0;
                        llp.bottomMargin = navSize;
                    }
                    // The grid first fills its parent so its cells can be laid out. The layout
                    // listener then shrinks it to exactly the rows needed.
                    ViewGroup.LayoutParams lp = letterGrid.getLayoutParams();
                    lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    letterGrid.setLayoutParams(lp);
                    letterGridWrapper.setVisibility(View.VISIBLE);
                    letterGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if(getView() != null) {
                                GridView letterGrid = (GridView) getView().findViewById(R.id.allAppsLetterChoiceGrid);
                                // The listener stays attached until a layout produces at least one
                                // child, because a cell height is needed.
                                if(letterGrid.getChildCount() > 0) {
                                    letterGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    // The height is one cell's height times ceil(items / columns).
                                    // Example: 27 letters in 4 columns need 7 rows, so a 120px
                                    // cell gives 840px.
                                    int cellHeight = letterGrid.getChildAt(0).getHeight();
                                    int numRows = (int) Math.ceil((float) letterGrid.getAdapter().getCount() / (float) letterGrid.getNumColumns());
                                    ViewGroup.LayoutParams lp = letterGrid.getLayoutParams();
                                    lp.height = cellHeight * numRows;
                                    letterGrid.setLayoutParams(lp);
                                }
                            }
                        }
                    });

                    if(animate) {
                        Animation animIn = AnimationUtils.loadAnimation(getActivity(), R.anim.app_list_letters_in);
                        letterGridWrapper.startAnimation(animIn);
                    }
                }
            }
        }
    }

    public void hideHeaderLettersGrid() {
        hideHeaderLettersGrid(true);
    }

    public void hideHeaderLettersGrid(final boolean animate) {
        if(getView() != null) {
            final RelativeLayout letterGridWrapper = (RelativeLayout) getView().findViewById(R.id.allAppsLetterChoiceWrapper);
            if (letterGridWrapper != null) {
                // Acts only when the wrapper is visible and has no animation attached. Otherwise
                // the flag, the visibility and the pager lock are all left as they are.
                if (letterGridWrapper.getAnimation() == null && letterGridWrapper.getVisibility() == View.VISIBLE) {
                    if (animate) {
                        Animation animOut = AnimationUtils.loadAnimation(getActivity(), R.anim.app_list_letters_out);
                        animOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // With animation, the flag and visibility change only when the out
                                // animation ends, while the pager is unlocked right away below.
                                mLettersGridVisible = false;
                                letterGridWrapper.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        letterGridWrapper.startAnimation(animOut);
                    } else {
                        mLettersGridVisible = false;
                        letterGridWrapper.setVisibility(View.GONE);
                    }
                    if (getActivity() instanceof StartListener) {
                        ((StartListener) getActivity()).onUnlockViewPager();
                    }
                }
            }
        }
    }

    public void scrollAppsListToLetter(final String letter) {
        // Always closes the grid first. The list scrolls only when the letter is one of the
        // adapter's current sections, which keeps it from scrolling to a section that does not
        // exist.
        hideHeaderLettersGrid();
        if(getView() != null) {
            HeaderListView listView = (HeaderListView) getView().findViewById(R.id.allAppsList);
            if (mAdapter != null) {
                ArrayList<String> availLetters = mAdapter.getSections();
                if (availLetters.contains(letter)) {
                    listView.scrollToHeader(letter);
                }
            }
        }
    }

    public void resetSearchBox() {
        // The no-argument form also clears the text, which through the text watcher restores the
        // sectioned list.
        resetSearchBox(true);
    }

    public void resetSearchBox(final boolean resetText) {
        if(getView() != null) {
            EditText searchBox = (EditText) getView().findViewById(R.id.searchText);
            if (searchBox != null) {
                // Hides the soft keyboard and clears focus. The scroll listeners pass false so the
                // typed query survives.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                searchBox.clearFocus();
                if(resetText) {
                    searchBox.setText("");
                }
            }
        }
    }

    /**
     * Matches on any part of the label, ignoring case, over the adapter's apps. Recent copies are
     * skipped so each app appears once, e.g. cal matches Calendar and Calculator. Non-empty input
     * hides the sectioned list and shows either the matches or a no-results message; empty input
     * restores the sectioned list.
     */
    public void searchApps(@NonNull final CharSequence searchFor) {
        if(getView() != null) {
            HeaderListView listView = (HeaderListView) getView().findViewById(R.id.allAppsList);
            ListView filteredList = (ListView) getView().findViewById(R.id.filteredAppsList);
            TextView filteredAppsListMessage = (TextView) getView().findViewById(R.id.filteredAppsListMessage);
            if (filteredList != null) {
                // Nothing happens when the filtered list view is missing, so the sectioned list
                // stays as it is.
                if (searchFor.length() > 0) {
                    ArrayList<App> filteredApps = new ArrayList<>();
                    for(App app : mAdapter.getApps()) {
                        if(!app.isRecent() && app.getLabel().toLowerCase().contains(searchFor.toString().toLowerCase())) {
                            filteredApps.add(app);
                        }
                    }
                    if (listView != null) {
                        listView.setVisibility(View.GONE);
                    }
                    if (filteredApps.size() > 0) {
                        filteredList.setAdapter(new AppsAdapter(getActivity(), filteredApps));
                        if(filteredAppsListMessage != null) {
                            filteredAppsListMessage.setVisibility(View.GONE);
                        }
                        filteredList.setVisibility(View.VISIBLE);
                    } else {
                        filteredList.setVisibility(View.GONE);
                        if(filteredAppsListMessage != null) {
                            filteredAppsListMessage.setVisibility(View.VISIBLE);
                            // FROM_HTML_MODE_LEGACY is used from API 24 on; earlier versions use
                            // the one-argument form.
                            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                filteredAppsListMessage.setText(Html.fromHtml("No results for " + searchFor, Html.FROM_HTML_MODE_LEGACY));
                            } else{
                                filteredAppsListMessage.setText(Html.fromHtml("No results for " + searchFor));
                            }
                        }
                    }
                } else {
                    filteredList.setVisibility(View.GONE);
                    if(filteredAppsListMessage != null) {
                        filteredAppsListMessage.setVisibility(View.GONE);
                    }
                    if (listView != null) {
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

}
