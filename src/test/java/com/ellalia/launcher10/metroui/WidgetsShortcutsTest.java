/*
 * Checks how the Start launcher pins widget and shortcut tiles. setUp registers one widget
 * provider labelled "Forecast" and one ACTION_CREATE_SHORTCUT activity labelled "Direct dial",
 * starts the launcher and makes its widget host allocate id 7, which is why every test expects 7.
 * pick works edit mode and the Widgets dialog. The tests then feed activity results or broadcasts
 * and call TestApps.idle before reading the start screen's tiles through tiles and last.
 */
package com.ellalia.launcher10.metroui;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.model.WidgetTile;
import com.ellalia.launcher10.metroui.view.LauncherAppWidgetHostView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Widgets and shortcuts from the Widgets button's dialog, shortcut activities and the ADD_SHORTCUT broadcast.
@RunWith(RobolectricTestRunner.class)
public class WidgetsShortcutsTest {

    private static final ComponentName WIDGET = new ComponentName("com.example.weather", "com.example.weather.Forecast");
    private static final ComponentName SHORTCUTS = new ComponentName("com.example.dialer", "com.example.dialer.DirectDial");
    /**
     * Target of the shortcut tiles; tests compare it through toUri(0), because Intent has no value
     * equality.
     */
    private static final Intent CALL = new Intent(Intent.ACTION_CALL, Uri.parse("tel:555"));

    private Start start;
    /**
     * Registered by setUp as this very instance, so tests can assertSame against it and can still
     * set its configure component afterwards.
     */
    private AppWidgetProviderInfo widget = new AppWidgetProviderInfo();

    @Before
    public void setUp() {
        // the edit-mode wobble restarts itself for ever, and Robolectric's idling never ends while it runs
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("edit_mode_anim", false).commit();
        widget.provider = WIDGET;
        // The widget test expects this 200 by 100 minimum to give a 4x2 tile.
        widget.minWidth = 200;
        widget.minHeight = 100;
        widget.providerInfo = new ActivityInfo();
        widget.providerInfo.nonLocalizedLabel = "Forecast";
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).addInstalledProvider(widget);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(SHORTCUTS).nonLocalizedLabel = "Direct dial";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(SHORTCUTS, new IntentFilter(Intent.ACTION_CREATE_SHORTCUT));
        // The widget host comes from the started activity, so the id to allocate is set after
        // startLauncher.
        start = TestApps.startLauncher().get();
        ((ShadowAppWidgetHost) Shadow.extract(start.getAppWidgetHost())).setAppWidgetIdToAllocate(7);
    }

    /**
     * Collects the start screen adapter's tiles of one class in adapter order; empty when none
     * match.
     */
    private <T extends Tile> List<T> tiles(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Tile tile : TestApps.startScreen(start).getAdapter().getTiles())
            if (type.isInstance(tile))
                found.add(type.cast(tile));
        return found;
    }

    // the tile pinned last: new tiles go below the others
    private <T extends Tile> T last(Class<T> type) {
        // With no tile of that class this is get(-1) and throws, failing the test.
        List<T> found = tiles(type);
        return found.get(found.size() - 1);
    }

    /**
     * Depth-first search through child views in index order; returns the first GridView, or null
     * if the tree has none.
     */
    private static GridView find(View view) {
        if (view instanceof GridView)
            return (GridView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (find(((ViewGroup) view).getChildAt(i)) != null)
                return find(((ViewGroup) view).getChildAt(i));
        return null;
    }

    // opens the Widgets dialog in edit mode and picks the entry with that label
    private void pick(String label) {
        // The Menu key is sent only outside edit mode, so the second pick in a test sends none.
        if (!start.isEditMode())
            start.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        TestApps.idle();
        start.findViewById(R.id.widgetButton).performClick();
        TestApps.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = find(dialog.getWindow().getDecorView());
        List<Object> labels = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            labels.add(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("label"));
        // Fixes the order, so "Direct dial" is position 0 and "Forecast" position 1; position is
        // also passed as the item id.
        assertEquals(List.of("Direct dial", "Forecast"), labels);
        int position = labels.indexOf(label);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Picking an entry must close the dialog.
        assertFalse(dialog.isShowing());
        TestApps.idle();
    }

    private static Intent shortcut(Intent target, String name) {
        // Builds the launcher's add-shortcut broadcast: target intent, name and an 8x8 ARGB_8888
        // bitmap as icon, which the tests check is non-null on the tile.
        return new Intent(Start.ADDED_SHORTCUT_BROADCAST).putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void widgetAndShortcutFromTheWidgetsDialogArePinned() {
        // Binding is allowed here, so picking the widget pins it at once without a bind request.
        shadowOf(AppWidgetManager.getInstance(start)).setAllowedToBindAppWidgets(true);
        pick("Forecast");
        WidgetTile widgetTile = last(WidgetTile.class);
        assertEquals(7, widgetTile.getWidgetId());
        assertSame(widget, widgetTile.getWidgetInfo());
        assertEquals("4x2", widgetTile.getWidth() + "x" + widgetTile.getHeight());
        // The newly pinned tile is the one selected in edit mode.
        assertSame(widgetTile, start.getSelectedEditModeTile());
        LauncherAppWidgetHostView hostView = widgetTile.getHostView();
        assertEquals(7, hostView.getAppWidgetId());
        // The host view sits inside the view with id widgetWrapper.
        assertEquals(R.id.widgetWrapper, ((View) hostView.getParent()).getId());

        pick("Direct dial");
        // Picking the shortcut source only starts ACTION_CREATE_SHORTCUT for a result; the tile
        // appears after the result below.
        ShadowActivity.IntentForResult create = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, create.intent.getAction());
        assertEquals(SHORTCUTS, create.intent.getComponent());
        // The result has the same extras as the broadcast, so the same helper builds it.
        shadowOf(start).receiveResult(create.intent, RESULT_OK, shortcut(CALL, "Call home"));
        TestApps.idle();
        ShortcutTile tile = last(ShortcutTile.class);
        assertEquals("Call home", tile.getLabel());
        assertEquals(CALL.toUri(0), tile.getIntent().toUri(0));
        assertNotNull(tile.getIcon());
        assertSame(tile, start.getSelectedEditModeTile());
    }

    @Test
    public void widgetTapIsNoLongPressButAFingerHeldOnItsButtonIs() {
        shadowOf(AppWidgetManager.getInstance(start)).setAllowedToBindAppWidgets(true);
        pick("Forecast");
        // Back leaves edit mode before the touch checks.
        start.onBackPressed();
        TestApps.idle();
        assertFalse(start.isEditMode(true));
        LauncherAppWidgetHostView hostView = last(WidgetTile.class).getHostView();
        // A clickable 20x20 child at the host view's top-left corner, covering (0,0) to (20,20).
        View button = new View(start);
        button.setClickable(true);
        hostView.addView(button, new FrameLayout.LayoutParams(20, 20));
        TestApps.idle();

        // a quick tap beside the widget's button
        float x = hostView.getWidth() - 5, y = hostView.getHeight() - 5;
        TestApps.touch(hostView, MotionEvent.ACTION_DOWN, x, y);
        TestApps.touch(hostView, MotionEvent.ACTION_UP, x, y);
        TestApps.idle();
        assertFalse(start.isEditMode(true));

        // a finger held on the button, trembling a little
        TestApps.touch(hostView, MotionEvent.ACTION_DOWN, 10, 10);
        // The move of half a pixel across and one down stays within the touch slop, and idle then
        // moves the looper on 3 s, well past the 500 ms default long-press timeout.
        TestApps.touch(hostView, MotionEvent.ACTION_MOVE, 10.5f, 11);
        TestApps.idle();
        assertTrue(start.isEditMode());
        assertSame(last(WidgetTile.class), start.getSelectedEditModeTile());
    }

    @Test
    public void widgetNotYetAllowedAsksToBindThenToConfigure() {
        widget.configure = new ComponentName("com.example.weather", "com.example.weather.Setup");
        pick("Forecast");
        ShadowActivity shadow = shadowOf(start);
        ShadowActivity.IntentForResult bind = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.intent.getAction());
        assertEquals(WIDGET, bind.intent.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        assertEquals(7, bind.intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // The bind result carries id 7 back, the id the widget host allocated.
        Intent result = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        shadow.receiveResult(bind.intent, RESULT_OK, result);
        ShadowActivity.IntentForResult configure = shadow.getNextStartedActivityForResult();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, configure.intent.getAction());
        assertEquals(widget.configure, configure.intent.getComponent());
        // A widget with a configure component is not pinned until configuration finishes.
        assertTrue(tiles(WidgetTile.class).isEmpty());

        // configuring cancelled: nothing pinned; done: the widget is pinned
        shadow.receiveResult(configure.intent, RESULT_CANCELED, null);
        assertTrue(tiles(WidgetTile.class).isEmpty());
        shadow.receiveResult(configure.intent, RESULT_OK, result);
        TestApps.idle();
        assertEquals(7, last(WidgetTile.class).getWidgetId());
    }

    @Test
    public void shortcutBroadcastPinsOnceAndAppIntentsBecomeAppTiles() {
        // Counts are relative to before, since the start screen may already hold shortcut tiles.
        int before = tiles(ShortcutTile.class).size();
        start.sendBroadcast(shortcut(CALL, "Call home"));
        TestApps.idle();
        assertEquals(before + 1, tiles(ShortcutTile.class).size());
        assertEquals("Call home", last(ShortcutTile.class).getLabel());
        assertEquals(CALL.toUri(0), last(ShortcutTile.class).getIntent().toUri(0));
        // A tel: call intent names no app, so the tile is not an app launcher.
        assertFalse(last(ShortcutTile.class).isAppLauncher());

        // "duplicate" false: the same shortcut again is left out; by default it is pinned again
        start.sendBroadcast(shortcut(CALL, "Call home").putExtra("duplicate", false));
        TestApps.idle();
        assertEquals(before + 1, tiles(ShortcutTile.class).size());
        start.sendBroadcast(shortcut(CALL, "Call home"));
        TestApps.idle();
        assertEquals(before + 2, tiles(ShortcutTile.class).size());

        // a shortcut to an installed app's launcher activity becomes that app's tile
        ComponentName notes = TestApps.install("com.example.notes", "Notes", 0);
        start.sendBroadcast(shortcut(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(notes), "My notes"));
        TestApps.idle();
        // The app shortcut is still counted as a ShortcutTile, before + 3, but it is tied to the
        // notes package.
        assertEquals(before + 3, tiles(ShortcutTile.class).size());
        assertEquals("com.example.notes", last(ShortcutTile.class).getApp().getPackageName());
    }
}
