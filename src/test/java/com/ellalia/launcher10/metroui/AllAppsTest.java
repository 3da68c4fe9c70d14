/*
 * Drives the launcher's All Apps page through its views, using fake installed apps from TestApps.
 * Each test installs apps, starts the launcher, opens the page and idles, then reads the list back
 * as the user would see it. The helpers render rows through the adapter, find positions by label,
 * tap rows with performItemClick and open the long-press popup menu. Together they check section
 * order, the recent list and new mark, launch recording in the database, search, the letter grid
 * and the app menu. Install times decide what counts as recent: apps an hour or a few hours before
 * NOW are, apps at OLD are not.
 */
package com.ellalia.launcher10.metroui;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.helper.DbHelper;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.AppDivider;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.HeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// native graphics: in legacy mode Paint.hasGlyph is false, so LauncherActivityInfo.getLabel gives package names
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllAppsTest {

    /**
     * Taken once when the class loads, so any launch recorded during a test is dated at or after
     * it.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Thirty days before NOW in milliseconds; apps installed then get neither a recent row nor the
     * new mark in these tests.
     */
    private static final long OLD = NOW - 30L * 24 * 60 * 60 * 1000;
    private static final long HOUR = 60L * 60 * 1000;

    private Start start;

    private void launch(String... oldApps) {
        // The package name comes from the label's hashCode, so each label gets its own package and
        // a test can rebuild the name, as the menu test does.
        for (String label : oldApps)
            TestApps.install("com.example." + label.hashCode(), label, OLD);
        start = TestApps.startLauncher().get();
        // Switches to the All Apps page before the list is read.
        start.onShowAllApps();
        TestApps.idle();
    }

    private ListView list() {
        return ((HeaderListView) start.findViewById(R.id.allAppsList)).getListView();
    }

    // the list as the user sees it: [header], label, label* (with "New" mark), --- (divider)
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof String) {
                rows.add("[" + item + "]");
            } else if (item instanceof AppDivider) {
                rows.add("---");
            } else if (item instanceof App) {
                // Each app row is inflated fresh through the adapter, so the label and mark are
                // read from what getView produces.
                View row = adapter.getView(i, null, list());
                boolean marked = row.findViewById(R.id.new_text).getVisibility() == View.VISIBLE;
                rows.add(((TextView) row.findViewById(R.id.label)).getText() + (marked ? "*" : ""));
            }
        }
        return rows;
    }

    private int position(String label) {
        ListAdapter adapter = list().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Matches a section header string, an app label, or "---" for the divider. The first
            // match wins, so "Nova" finds its recent row before the one under N.
            if (label.equals(item) || (item instanceof App && label.equals(((App) item).getLabel()))
                    || (label.equals("---") && item instanceof AppDivider))
                return i;
        }
        throw new AssertionError(label + " not in the list");
    }

    private void tap(AbsListView list, int position) {
        // The child index is the position minus the first visible one; the position is passed
        // again as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        TestApps.idle();
    }

    private Intent started() {
        return shadowOf(start).getNextStartedActivity();
    }

    private List<String> menuFor(String label) {
        ListView list = list();
        int position = position(label);
        // Scrolls the row into view so getChildAt can find it for the long click.
        list.setSelection(position);
        TestApps.idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The listener is called directly; true means the press was handled and a popup opened.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, position));
        // The menu is read from the last popup the application shadow recorded.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListAdapter menu = ((ListView) popup.getContentView()).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++)
            items.add(menu.getItem(i).toString());
        return items;
    }

    private void choose(String label, String action) {
        int index = menuFor(label).indexOf(action);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, index, index);
        TestApps.idle();
    }

    private List<String> pinnedLabels() {
        List<String> labels = new ArrayList<>();
        // Only shortcut tiles carry a label to compare, so other tile kinds are skipped.
        for (Tile tile : TestApps.startScreen(start).getAdapter().getTiles())
            if (tile instanceof ShortcutTile)
                labels.add(((ShortcutTile) tile).getLabel());
        return labels;
    }

    @Test
    public void listShowsSectionsAndTapLaunchesAndRecordsTheLaunch() {
        ComponentName nova = TestApps.install("com.example.nova", "Nova", NOW - HOUR);
        launch("Alpha", "2048", "Beta", "Éclair", "zen");

        // The recent section "-" lists the new app and ends with a divider. "#" holds the label
        // starting with a digit and the accented one, then the letters follow, with lower-case
        // "zen" under Z. The new app appears again under N with the new mark.
        assertEquals(Arrays.asList("[-]", "Nova", "---", "[#]", "2048", "Éclair", "[A]", "Alpha", "[B]", "Beta",
                "[N]", "Nova*", "[Z]", "zen"), rows());

        tap(list(), position("Nova"));
        assertEquals(nova, started().getComponent());
        SQLiteDatabase db = new DbHelper(start).getReadableDatabase();
        // launch_dates must hold a row for the package dated at or after the test's start.
        try (Cursor c = db.query("launch_dates", new String[]{"date"}, "package = ?", new String[]{"com.example.nova"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getLong(0) >= NOW);
        }

        // After a reload the launched app loses its new mark: rows 10 to 12 read [N], Nova, [Z].
        TestApps.allApps(start).loadAppsList();
        TestApps.idle();
        assertEquals(Arrays.asList("[N]", "Nova", "[Z]"), rows().subList(10, 13));
    }

    @Test
    public void recentAppsAreTheThreeNewestAndDividerAndHeadersLaunchNothing() {
        for (int i = 1; i <= 4; i++)
            TestApps.install("com.example.r" + i, "R" + i, NOW - i * HOUR);
        launch("Alpha");

        // Four apps installed 1 to 4 hours ago: only the three newest fill the recent section, but
        // all four carry the new mark under R.
        assertEquals(Arrays.asList("[-]", "R1", "R2", "R3", "---", "[A]", "Alpha", "[R]", "R1*", "R2*", "R3*", "R4*"), rows());
        tap(list(), position("---"));
        // "-" is the recent section's header. Tapping it or the divider starts nothing and, unlike
        // a letter header, does not open the letter grid.
        tap(list(), position("-"));
        assertNull(started());
        assertFalse(TestApps.allApps(start).isHeaderLettersGridVisible());
    }

    @Test
    public void searchShowsMatchingAppsOrNoResults() {
        TestApps.install("com.example.new", "Mailbox", NOW - HOUR);
        launch("Gmail", "Maps", "Chrome");
        EditText search = start.findViewById(R.id.searchText);
        ListView filtered = start.findViewById(R.id.filteredAppsList);
        TextView message = start.findViewById(R.id.filteredAppsListMessage);

        // "MA" matches regardless of case anywhere in the label, so it finds the three labels
        // containing "ma", listed alphabetically, and not the fourth app.
        search.setText("MA");
        TestApps.idle();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < filtered.getAdapter().getCount(); i++)
            found.add(((App) filtered.getAdapter().getItem(i)).getLabel());
        assertEquals(Arrays.asList("Gmail", "Mailbox", "Maps"), found);
        assertTrue(filtered.isShown());
        assertFalse(start.findViewById(R.id.allAppsList).isShown());

        // With no match the filtered list hides and the message names the query.
        search.setText("xyz");
        TestApps.idle();
        assertFalse(filtered.isShown());
        assertTrue(message.isShown());
        assertEquals("No results for xyz", message.getText().toString());

        // Clearing the text brings the full list back without an idle.
        search.setText("");
        assertTrue(start.findViewById(R.id.allAppsList).isShown());
        assertFalse(message.isShown());
    }

    @Test
    public void headerOpensLetterGridAndLetterScrollsThere() {
        // Apps start with A, B, C, D, K, T and Z only, so the grid should enable exactly those
        // letters.
        launch("Alpha", "Ant", "Apex", "Arc", "Atlas", "Bee", "Bolt", "Box", "Cab", "Cup", "Dot", "Kite", "Tea", "Top", "Zoo");
        AllApps allApps = TestApps.allApps(start);
        GridView grid = start.findViewById(R.id.allAppsLetterChoiceGrid);

        tap(list(), position("A"));
        assertTrue(allApps.isHeaderLettersGridVisible());
        assertTrue(grid.isShown());
        List<String> enabled = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (grid.getAdapter().isEnabled(i))
                enabled.add(grid.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("A", "B", "C", "D", "K", "T", "Z"), enabled);

        tap(grid, 3); // "C"
        assertFalse(grid.isShown());
        // Choosing a letter hides the grid and scrolls so that letter's header is the first
        // visible row.
        assertEquals(position("C"), list().getFirstVisiblePosition());

        tap(list(), position("T"));
        assertTrue(grid.isShown());
        ViewPager pager = start.findViewById(R.id.container);
        // Back only closes the grid; the pager stays on its last page.
        start.onBackPressed();
        TestApps.idle();
        assertFalse(allApps.isHeaderLettersGridVisible());
        assertFalse(grid.isShown());
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
    }

    @Test
    public void appMenuPinsUnpinsShowsInfoAndUninstalls() {
        launch("Alpha", "Beta");
        // Same package scheme as launch, so the intents can be checked against it.
        String pkg = "com.example." + "Alpha".hashCode();
        assertFalse(pinnedLabels().contains("Alpha"));

        choose("Alpha", "Pin to Start");
        assertTrue(pinnedLabels().contains("Alpha"));

        // Once the app is pinned, the menu offers unpin in place of pin.
        assertEquals(Arrays.asList("Unpin from Start", "App info", "Uninstall"), menuFor("Alpha"));
        choose("Alpha", "Unpin from Start");
        assertFalse(pinnedLabels().contains("Alpha"));

        choose("Alpha", "App info");
        Intent info = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // Both the settings intent and the uninstall intent name the app with a package: URI.
        assertEquals("package:" + pkg, info.getDataString());

        choose("Alpha", "Uninstall");
        Intent uninstall = started();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:" + pkg, uninstall.getDataString());
    }
}
