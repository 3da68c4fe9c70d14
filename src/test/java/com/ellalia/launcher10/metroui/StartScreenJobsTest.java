/*
 * Drives the launcher end to end through Start: the default tile layout and its save to
 * pinned_tiles, a resize in edit mode that survives a restart, icon loading, the wallpaper chooser
 * and offsets, package add and remove broadcasts, and the table's schema. Background loads are
 * waited for with await, which idles up to 20 times until a condition holds. Results are compared
 * as "label x,y wxh" strings built from the tile models, the saved rows or the All Apps adapter.
 */
package com.ellalia.launcher10.metroui;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.IWindowSession;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;

import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.HeaderListView;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Start, tiles, wallpaper, and app installs and removals, through Start.
@RunWith(RobolectricTestRunner.class)
public class StartScreenJobsTest {

    /**
     * Computed once when the class loads; 30L keeps the month in milliseconds from overflowing
     * int.
     */
    private static final long MONTH_AGO = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    // Chrome answers http links, so it is the browser; Calendar is the calendar app
    private ComponentName installChromeAndCalendar() {
        ComponentName chrome = TestApps.install("com.android.chrome", "Chrome", MONTH_AGO);
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(chrome, browser);
        TestApps.install("com.google.android.calendar", "Calendar", MONTH_AGO);
        return chrome;
    }

    /**
     * Casts every tile to ShortcutTile, so any other tile type fails here; each entry reads like
     * "Calendar 2,0 2x2".
     */
    private static List<String> tiles(List<Tile> tiles) {
        List<String> out = new ArrayList<>();
        for (Tile tile : tiles)
            out.add(((ShortcutTile) tile).getLabel() + " " + tile.getX() + "," + tile.getY() + " " + tile.getWidth() + "x" + tile.getHeight());
        return out;
    }

    private static List<String> tiles(Start start) {
        return tiles(TestApps.startScreen(start).getAdapter().getTiles());
    }

    private List<String> savedTiles() {
        // What the static loader returns from the database, not what the screen currently shows.
        return tiles(StartScreen.getPinnedTilesFromDb(context, 0, null));
    }

    private static View tileView(Start start, String label) {
        StartScreen startScreen = TestApps.startScreen(start);
        TilesGridView grid = (TilesGridView) startScreen.getView().findViewById(R.id.pinnedTiles);
        for (Tile tile : startScreen.getAdapter().getTiles())
            if (label.equals(((ShortcutTile) tile).getLabel()))
                return grid.findTileView(tile);
        return null;
    }

    // sorted here: in the host the list is ordered by the apps' resolve labels, which are their package names
    private static List<String> allApps(Start start) {
        List<String> out = new ArrayList<>();
        // Only App rows count; other adapter rows are left out.
        ListAdapter adapter = ((HeaderListView) start.findViewById(R.id.allAppsList)).getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) instanceof App)
                out.add(((App) adapter.getItem(i)).getLabel());
        Collections.sort(out);
        return out;
    }

    // every row, the removed apps' too (the code's loader skips those)
    private List<String> savedLabels() {
        List<String> out = new ArrayList<>();
        DbHelper dbHelper = new DbHelper(context);
        // The query orders by the label column, so the result is alphabetical.
        Cursor cursor = dbHelper.getReadableDatabase().query("pinned_tiles", new String[]{"label"}, null, null, null, null, "label");
        while (cursor.moveToNext())
            out.add(cursor.getString(0));
        cursor.close();
        dbHelper.close();
        return out;
    }

    // lets the background loads run until done() holds (a loaded host can take longer than one idle)
    private static void await(BooleanSupplier done) {
        // After 20 idles it returns even if done never held, and the assertion that follows
        // reports the failure.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++)
            TestApps.idle();
    }

    @Test
    public void firstStartSavesTheDefaultTilesAndLaterStartsReloadThem() {
        installChromeAndCalendar();
        ActivityController<Start> first = TestApps.startLauncher();
        // default places (2,0), (0,4) and (0,12), with the empty rows between them taken out
        List<String> defaults = Arrays.asList("Calendar 2,0 2x2", "Chrome 0,2 2x2", "Settings 0,4 2x2");
        // Waits until the three default tiles have been written to the database.
        await(() -> savedTiles().size() == 3);
        assertEquals(defaults, tiles(first.get()));
        assertEquals(defaults, savedTiles());
        first.pause().stop().destroy();

        // Skype would now be a default tile at (1,0), but the saved tiles come back instead
        TestApps.install("com.skype.raider", "Skype", MONTH_AGO);
        Start later = TestApps.startLauncher().get();
        // Waits for any tiles to load, then expects the three saved ones rather than a new default
        // layout.
        await(() -> tiles(later).size() > 0);
        assertEquals(defaults, tiles(later));
    }

    @Test
    public void tileKeepsItsNewSizeAcrossRestartAndATapLaunchesItsApp() {
        ComponentName chrome = installChromeAndCalendar();
        // Turns off the edit_mode_anim preference before the launcher starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("edit_mode_anim", false).commit();
        ActivityController<Start> first = TestApps.startLauncher();
        Start start = first.get();
        await(() -> tiles(start).size() == 3);
        // A long click enters edit mode, the resize button turns the 2x2 tile into 1x1, and back
        // leaves edit mode and saves.
        tileView(start, "Chrome").findViewById(R.id.tile).performLongClick();
        TestApps.idle();
        tileView(start, "Chrome").findViewById(R.id.resizeTileButton).performClick();
        TestApps.idle();
        start.onBackPressed();
        TestApps.idle();
        // The 1x1 tile takes one row instead of two, so Settings moves up from y 4 to y 3.
        List<String> resized = Arrays.asList("Calendar 2,0 2x2", "Chrome 0,2 1x1", "Settings 0,3 2x2");
        await(() -> savedTiles().equals(resized));
        assertEquals(resized, tiles(start));
        first.pause().stop().destroy();

        Start later = TestApps.startLauncher().get();
        await(() -> tiles(later).size() > 0);
        assertEquals(resized, tiles(later));
        tileView(later, "Chrome").findViewById(R.id.tile).performClick();
        // A plain tap on the reloaded tile must start the browser component installed earlier.
        assertEquals(chrome, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    // an icon without a size can't be drawn into a bitmap: the app's tile and All Apps row try it, but not again and again
    @Test
    public void appWhoseIconFailsToLoadIsNotLoadedOverAndOver() {
        AtomicInteger loads = new AtomicInteger();
        TestApps.install("com.example.blank", "Blank", MONTH_AGO);
        // ColorDrawable has no intrinsic size (it reports -1), and each getIntrinsicWidth call is
        // counted as one attempt to load the icon.
        shadowOf(context.getPackageManager()).setUnbadgedApplicationIcon("com.example.blank", new ColorDrawable(Color.GRAY) {
            @Override
            public int getIntrinsicWidth() {
                loads.incrementAndGet();
                return super.getIntrinsicWidth();
            }
        });
        Start start = TestApps.startLauncher().get();
        for (App app : AllApps.getInstalledApps(start))
            if (app.getPackageName().equals("com.example.blank"))
                start.onPinApp(app);
        // Waits for the pinned tile to join the tile already on screen.
        await(() -> tiles(start).size() == 2);
        TestApps.idle();
        int settled = loads.get();
        assertTrue(settled > 0);
        TestApps.idle();
        // One more idle must add no further attempts once the count has settled.
        assertEquals(settled, loads.get());
    }

    @Test
    public void wallpaperButtonOpensTheChooserAndPagingScrollsTheWallpaper() {
        Start start = TestApps.startLauncher().get();
        start.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        start.findViewById(R.id.wallpaperButton).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SET_WALLPAPER intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        start.onBackPressed();
        TestApps.idle();

        // The host's window session drops wallpaper offsets, so record what reaches it
        final List<Float> offsets = new ArrayList<>();
        final IWindowSession session = WindowManagerGlobal.getWindowSession();
        // The shadow's static session is swapped for a proxy that records the x offset (args[1])
        // of each setWallpaperPosition call and forwards every call to the real session.
        ReflectionHelpers.setStaticField(ShadowWindowManagerGlobal.class, "windowSession", Proxy.newProxyInstance(
                IWindowSession.class.getClassLoader(), new Class<?>[]{IWindowSession.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setWallpaperPosition"))
                        offsets.add((Float) args[1]);
                    return method.invoke(session, args);
                }));
        // Paging to All Apps must end at offset 1, and the first recorded offset must lie strictly
        // between 0 and 1, which shows a gradual scroll.
        TestApps.startScreen(start).getView().findViewById(R.id.allAppsButton).performClick();
        drawFrames(start);
        assertEquals(1f, offsets.get(offsets.size() - 1), 0);
        assertTrue(offsets.toString(), offsets.get(0) > 0 && offsets.get(0) < 1);

        // With scroll_wallpaper off, paging back leaves the offset at the middle, 0.5.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("scroll_wallpaper", false).commit();
        start.onBackPressed();
        drawFrames(start);
        assertEquals(0.5f, offsets.get(offsets.size() - 1), 0);
    }

    // The host draws no frames by itself, and the pager's smooth scroll advances as it is drawn
    private static void drawFrames(Start start) {
        View decor = start.getWindow().getDecorView();
        // No Math.max guard is used here, so the decor view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            // Forty frames of 16 ms move the looper clock about 640 ms, drawing after each step.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    @Test
    public void removedAppLosesItsTileAndEntryAndAnInstalledAppJoinsAllApps() {
        installChromeAndCalendar();
        Start start = TestApps.startLauncher().get();
        await(() -> allApps(start).size() == 2);
        assertEquals(Arrays.asList("Calendar", "Chrome"), allApps(start));

        TestApps.remove("com.android.chrome");
        // The broadcast the system would send, with a package: URI naming the removed app.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.android.chrome", null)));
        // All three must catch up: the All Apps list, the tiles on screen and the saved rows.
        await(() -> allApps(start).size() == 1 && tiles(start).size() == 2 && savedLabels().size() == 2);
        // With the middle tile gone, Settings moves up from y 4 to y 2.
        assertEquals(Arrays.asList("Calendar 2,0 2x2", "Settings 0,2 2x2"), tiles(start));
        assertEquals(Arrays.asList("Calendar"), allApps(start));
        assertEquals(Arrays.asList("Calendar", "Settings"), savedLabels());

        TestApps.install("com.example.notes", "Notes", MONTH_AGO);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", "com.example.notes", null)));
        await(() -> allApps(start).size() == 2);
        assertEquals(Arrays.asList("Calendar", "Notes"), allApps(start));
    }

    // The pinned_tiles schema the tiles' save and load rely on
    @Test
    public void pinnedTilesTableTakesNullsDefaultsLegacyRowsToTopLevelAndNeverReusesIds() {
        // A tile saved with null fields must still get an id.
        ShortcutTile unnamed = new ShortcutTile(new Intent(context, Preferences.class), null, null, 0, 0, 2, 2);
        unnamed.save(context, 0);
        assertNotNull(unnamed.getId());

        // a row from before type, folder_id and screen_num were written belongs on the first screen
        SQLiteDatabase db = new DbHelper(context).getWritableDatabase();
        ContentValues legacy = new ContentValues();
        legacy.put("label", "Old");
        legacy.put("pos_y", 2);
        legacy.put("width", 2);
        legacy.put("height", 2);
        legacy.put("intent", new Intent(context, Preferences.class).toUri(Intent.URI_INTENT_SCHEME));
        long legacyId = db.insert("pinned_tiles", null, legacy);
        // The null label prints as "null", and the legacy row with no screen_num comes back on the
        // first screen at its y of 2.
        assertEquals(Arrays.asList("null 0,0 2x2", "Old 0,2 2x2"), savedTiles());

        // After the legacy row is deleted, the next save must get a new id, not the freed one.
        db.delete("pinned_tiles", "id = " + legacyId, null);
        ShortcutTile next = new ShortcutTile(new Intent(context, Preferences.class), "Next", 0, 0, 2, 2);
        next.save(context, 0);
        assertNotEquals(legacyId, (long) next.getId());
        db.close();
    }
}
