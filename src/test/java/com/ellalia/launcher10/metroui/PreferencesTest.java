/*
 * Tests the Preferences activity and its wiring with Start. Helpers find the Settings tile, which
 * is the shortcut whose intent targets Preferences, and its view in the pinned grid. They build
 * Preferences from an intent and drive a list preference by clicking its row and then an entry in
 * the dialog that opens. Most tests start the launcher first, change a value through the settings
 * screen, and then check both the stored preference and what the recreated or resumed launcher
 * shows.
 */
package com.ellalia.launcher10.metroui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

// Settings: the Settings tile and button, the purchase reminder's Buy action, and settings taking effect
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferencesTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Tile prefsTile(StartScreen screen) {
        for (int i = 0; i < screen.getAdapter().getCount(); i++) {
            Tile tile = screen.getAdapter().getItem(i);
            // Shortcuts without an intent are skipped; if no tile targets Preferences, null is
            // returned.
            if (tile instanceof ShortcutTile && ((ShortcutTile) tile).getIntent() != null
                    && Preferences.class.getName().equals(((ShortcutTile) tile).getIntent().getComponent().getClassName()))
                return tile;
        }
        return null;
    }

    private static View tileView(StartScreen screen, Tile tile) {
        return ((TilesGridView) screen.getView().findViewById(R.id.pinnedTiles)).findTileView(tile);
    }

    private static Preferences openPreferences(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling then runs the
        // work it posted.
        Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        TestApps.idle();
        return activity;
    }

    // taps a list preference on the settings screen and picks the entry at index in its dialog
    private static void choose(Preferences activity, String key, int index) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // getChildAt is relative to the first visible row, so the preference's row must be
                // on screen for the click to reach it.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, adapter.getItemId(i));
                TestApps.idle();
                // The latest alert dialog is the one the row click just opened; its item id is
                // passed as the index too.
                ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
                entries.performItemClick(entries.getChildAt(index), index, index);
                TestApps.idle();
                return;
            }
        }
        // An unknown key fails the test instead of leaving the setting unchanged without notice.
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsTileAndSettingsButtonOpenPreferences() {
        Start start = TestApps.startLauncher().get();
        StartScreen screen = TestApps.startScreen(start);
        tileView(screen, prefsTile(screen)).findViewById(R.id.tileTouch).performClick();
        // getNextStartedActivity consumes the recorded start, so the next assertion sees only the
        // button's.
        assertEquals(Preferences.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Edit mode is entered so the settings button can be clicked.
        start.startEditMode(null, false);
        start.findViewById(R.id.prefsButton).performClick();
        assertEquals(Preferences.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void purchaseReminderBuyOpensLiveTileSettings() {
        // Eight days back is more than a week, so Start posts the purchase reminder as it
        // launches.
        prefs().edit().putLong("last_live_tiles_purchase_notification", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
        Start start = TestApps.startLauncher().get();
        Notification notification = shadowOf((NotificationManager) start.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Start.LIVE_TILES_NOTIFICATION);
        Intent buy = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("live_tiles_screen", openPreferences(buy).getPreferenceScreen().getKey());
        // Opening the live tiles screen from Buy must not mark anything as purchased.
        assertFalse(prefs().getBoolean("live_tiles_purchased", false));
    }

    @Test
    public void lightThemeRecreatesStartInLightTheme() {
        ActivityController<Start> controller = TestApps.startLauncher();
        Start dark = controller.get();
        // Entry 1 of the theme list stores "light", and the change recreates Start, so
        // controller.get() returns a new instance.
        choose(openPreferences(new Intent()), "theme", 1);
        assertEquals("light", prefs().getString("theme", "dark"));
        assertNotSame(dark, controller.get());
        TypedValue foreground = new TypedValue();
        controller.get().getTheme().resolveAttribute(android.R.attr.colorForeground, foreground, true);
        // An opaque black colorForeground is what the light theme resolves to here.
        assertEquals(0xFF000000, foreground.data);
    }

    @Test
    public void tileColumnsStoredAsIntAndReadBack() {
        ActivityController<Start> controller = TestApps.startLauncher();
        // Entry 3 must be stored as the int 4, not as the string a ListPreference keeps by
        // default.
        choose(openPreferences(new Intent()), "num_tile_columns", 3);
        assertEquals(4, prefs().getInt("num_tile_columns", 0));
        // Start was recreated and its Start screen reads the int
        assertEquals(8, TestApps.startScreen(controller.get()).getNumTileColumns());
        ListPreference columns = (ListPreference) openPreferences(new Intent()).findPreference("num_tile_columns");
        // Read back through the preference, the value shows as the string "4".
        assertEquals("4", columns.getValue());
    }

    @Test
    public void pickedSwatchColorsTilesDrawnAfterwards() {
        ActivityController<Start> controller = TestApps.startLauncher();
        ListView list = openPreferences(new Intent()).getListView();
        GridView swatches = null;
        // Stops at the first visible row that holds the swatch container; if none does, swatches
        // stays null and the click below fails.
        for (int i = 0; i < list.getChildCount() && swatches == null; i++) {
            View container = list.getChildAt(i).findViewById(R.id.colorSwatchesPrefContainer);
            if (container != null)
                swatches = (GridView) ((ViewGroup) container).getChildAt(0);
        }
        // The second swatch stores "#FF8C00" as the default color.
        swatches.performItemClick(swatches.getChildAt(1), 1, 1);
        assertEquals("#FF8C00", prefs().getString("default_color", null));

        // back on Start, its tiles are drawn again
        controller.pause().resume();
        TestApps.idle();
        StartScreen screen = TestApps.startScreen(controller.get());
        int color = ((ColorDrawable) tileView(screen, prefsTile(screen)).findViewById(R.id.tileInner).getBackground()).getColor();
        // Masking with 0xFFFFFF drops the alpha byte, so only the red, green and blue parts must
        // match.
        assertEquals(0xFF8C00, color & 0xFFFFFF);
    }
}
