/*
 * Every test starts from the same Start screen: two fake apps installed, the launcher started with
 * its default tiles, and one more app pinned from All Apps. Helpers find a tile's own grid child
 * by its layout params and long-press it into edit mode. They send raw touch events to the main
 * content view so drags take the same route as a finger. Positions are compared as "x,y WxH"
 * strings, and after a move no two tile rects may intersect. Each action is followed by an idle so
 * posted layout work has run before the next check.
 */
package com.ellalia.launcher10.metroui;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

// Edit mode (unpin, resize, drag, lock) and folders, through Start's views and touch listener.
@RunWith(RobolectricTestRunner.class)
public class EditModeTest {

    private ActivityController<Start> controller;
    private Start start;

    @Before
    public void setUp() {
        // the edit-mode wobble restarts itself for ever, and Robolectric's idling never ends while it runs
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("edit_mode_anim", false).commit();
        TestApps.install("com.google.android.calendar", "Calendar", 0);
        TestApps.install("com.android.chrome", "Chrome", 0);
        launch();
        // default tiles Calendar (2,0) and Settings (0,2); Chrome pinned from All Apps goes to (2,2)
        pin("com.android.chrome");
    }

    private void pin(String packageName) {
        // The app is found in the same installed list All Apps uses; an unknown package pins
        // nothing.
        for (App app : AllApps.getInstalledApps(start))
            if (packageName.equals(app.getPackageName()))
                start.onPinApp(app);
        TestApps.idle();
    }

    private void launch() {
        controller = TestApps.startLauncher();
        start = controller.get();
    }

    private StartScreen screen() {
        return TestApps.startScreen(start);
    }

    private TilesGridView grid() {
        return (TilesGridView) screen().getView().findViewById(R.id.pinnedTiles);
    }

    // the tile's own view (TilesGridView.findTileView may give an open folder's view instead)
    private View tileView(Tile tile) {
        for (int i = 0; i < grid().getChildCount(); i++) {
            View child = grid().getChildAt(i);
            // The params class must match exactly, not by instanceof, so children laid out with
            // any other params class are skipped.
            if (child.getLayoutParams().getClass() == TilesGridView.TileLayoutParams.class
                    && ((TilesGridView.TileLayoutParams) child.getLayoutParams()).getTile() == tile)
                return child;
        }
        return null;
    }

    // a pinned tile by its label or its app's package
    private Tile tile(String name) {
        for (Tile tile : screen().getAdapter().getTiles())
            if (tile instanceof ShortcutTile && (name.equals(((ShortcutTile) tile).getLabel())
                    || ((ShortcutTile) tile).isAppLauncher() && name.equals(((ShortcutTile) tile).getApp().getPackageName())))
                return tile;
        return null;
    }

    private String at(Tile tile) {
        // For example "2,2 2x2" for a two-by-two tile whose corner is at column 2, row 2.
        return tile.getX() + "," + tile.getY() + " " + tile.getWidth() + "x" + tile.getHeight();
    }

    private void press(Tile tile) {
        // The long press goes to the view with id tile inside the grid child.
        tileView(tile).findViewById(R.id.tile).performLongClick();
        TestApps.idle();
    }

    private void menuKey() {
        start.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        TestApps.idle();
    }

    private void click(Tile tile, int id) {
        tileView(tile).findViewById(id).performClick();
        TestApps.idle();
    }

    private void touch(int action, float x, float y) {
        TestApps.touch(start.findViewById(R.id.main_content), action, x, y);
    }

    private static Rect onScreen(View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    // long-presses the tile and moves the finger a little from near its top left corner: the tile comes off the grid
    private void lift(Tile tile) {
        press(tile);
        Rect from = onScreen(tileView(tile));
        // A 4 px move from the corner is enough to start the drag, which isDraggingTile then
        // confirms.
        touch(MotionEvent.ACTION_MOVE, from.left + 4, from.top + 4);
        TestApps.idle();
        assertTrue(start.isDraggingTile());
    }

    private void release(float x, float y) {
        touch(MotionEvent.ACTION_UP, x, y);
        TestApps.idle();
    }

    // drags the tile so that its corner lands on the grid cell (x, y)
    private void dragToCell(Tile tile, int x, int y) {
        lift(tile);
        Rect grid = onScreen(grid());
        int size = screen().getSingleTileSize(), space = start.getResources().getDimensionPixelSize(R.dimen.tile_edit_mode_button_space);
        // Cell corner minus the edit-mode button space, plus 4 px: with 150 px cells and a 20 px
        // space, cell (4,0) is released at grid.left + 584, grid.top - 16.
        release(grid.left + x * size - space + 4, grid.top + y * size - space + 4);
    }

    // drags the tile and lifts the finger on the middle of the other tile
    private void dropOnto(Tile tile, Tile target) {
        lift(tile);
        Rect to = onScreen(tileView(target));
        release(to.centerX(), to.centerY());
    }

    private void assertNoOverlap() {
        List<Tile> tiles = screen().getAdapter().getTiles();
        for (Tile a : tiles)
            for (Tile b : tiles)
                assertFalse(a != b && Rect.intersects(a.getRect(screen().getNumTileColumns()), b.getRect(screen().getNumTileColumns())));
    }

    private FolderTile folder() {
        // The first folder on the grid, or null when there is none.
        return (FolderTile) screen().getAdapter().getTiles().stream().filter(t -> t instanceof FolderTile).findFirst().orElse(null);
    }

    private static List<String> labels(FolderTile folder) {
        // Sorted so the check does not depend on the order tiles went into the folder.
        return folder.getTiles().stream().map(t -> ((ShortcutTile) t).getLabel()).sorted().collect(Collectors.toList());
    }

    @Test
    public void longPressEditsTiles_resizeDragUnpin() {
        Tile chrome = tile("com.android.chrome");
        assertEquals("2,2 2x2", at(chrome));
        press(chrome);
        assertTrue(start.isEditMode());
        assertSame(chrome, start.getSelectedEditModeTile());
        assertEquals(View.VISIBLE, start.findViewById(R.id.lockButtonWrapper).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.editModeButtons).getVisibility());

        // Each press of resize cycles the size, 2x2 to 1x1 to 4x2 and back to 2x2, and keeps the
        // corner where it is.
        click(chrome, R.id.resizeTileButton);
        assertEquals("2,2 1x1", at(chrome));
        click(chrome, R.id.resizeTileButton);
        assertEquals("2,2 4x2", at(chrome));
        click(chrome, R.id.resizeTileButton);
        assertEquals("2,2 2x2", at(chrome));

        dragToCell(chrome, 4, 0);
        assertEquals("4,0 2x2", at(chrome));
        // After the drop the tile is still in the adapter and the drag has ended.
        assertTrue(screen().getAdapter().contains(chrome));
        assertFalse(start.isDraggingTile());

        click(chrome, R.id.unpinTileButton);
        assertFalse(screen().getAdapter().contains(chrome));
        assertNull(tile("com.android.chrome"));

        start.onBackPressed();
        // isEditMode(true) stays true while editing is locked (see the lock test), so false here
        // means edit mode has fully ended.
        assertFalse(start.isEditMode(true));
        assertEquals(View.GONE, start.findViewById(R.id.editModeButtons).getVisibility());
    }

    @Test
    public void droppedTileTakesItsCellAndPushesTheTileThereAside() {
        Tile settings = tile("Settings"), calendar = tile("com.google.android.calendar"), chrome = tile("com.android.chrome");
        // Settings dropped on the calendar tile's cell 2,0: the calendar tile moves right to 4,0,
        // and the pinned tile at 2,2 stays.
        dragToCell(settings, 2, 0);
        assertEquals("2,0 2x2", at(settings));
        assertEquals("4,0 2x2", at(calendar));
        assertEquals("2,2 2x2", at(chrome));
        assertNoOverlap();

        // over two tiles: the left one has room on the left, the right one has none beside and goes down
        dragToCell(chrome, 3, 0);
        // At 3,0 the dragged tile covers both Settings at 2,0 and the calendar tile at 4,0.
        assertEquals("3,0 2x2", at(chrome));
        assertEquals("1,0 2x2", at(settings));
        assertEquals("4,2 2x2", at(calendar));
        assertNoOverlap();
    }

    @Test
    public void selectedTileInTheLowerHalfOfTheRoomATileNeedsMovesAsideToo() throws InterruptedException {
        Tile settings = tile("Settings"), chrome = tile("com.android.chrome");
        press(chrome);
        assertSame(chrome, start.getSelectedEditModeTile());
        // Settings comes to 2,1: Chrome at 2,2 is in the lower half of its cells; room is made in the background, as after a drag
        settings.setX(2);
        settings.setY(1);
        // Runs on its own daemon thread with a ten-second join, so a hang fails the test instead
        // of blocking the run.
        Thread making = new Thread(() -> screen().makeSpaceInTiles(settings));
        making.setDaemon(true);
        making.start();
        making.join(10000);
        assertFalse(making.isAlive());
        // The displaced tile moves to the side at 4,2, not down.
        assertEquals("4,2 2x2", at(chrome));
        assertNoOverlap();
    }

    @Test
    public void menuKeyAndLockButton() {
        menuKey();
        assertTrue(start.isEditMode());
        assertTrue(grid().isEditMode());

        // locked: the controls stay, but the tiles can't be edited
        start.findViewById(R.id.lockButton).performClick();
        TestApps.idle();
        // The lock state is stored under start_locked in the default prefs.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("start_locked", false));
        assertFalse(start.isEditMode());
        assertTrue(start.isEditMode(true));
        assertFalse(grid().isEditMode());
        Tile chrome = tile("com.android.chrome");
        press(chrome);
        assertNull(start.getSelectedEditModeTile());

        // menu key leaves edit mode; a long press while locked doesn't edit either
        menuKey();
        assertFalse(start.isEditMode(true));
        press(chrome);
        assertFalse(start.isEditMode());
        assertNull(start.getSelectedEditModeTile());

        start.findViewById(R.id.lockButton).performClick();
        TestApps.idle();
        // Unlocking clears the pref and makes edit mode live again without another menu press.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("start_locked", true));
        assertTrue(start.isEditMode());
        press(chrome);
        assertSame(chrome, start.getSelectedEditModeTile());
    }

    @Test
    public void dropOntoTileMakesFolder_tapExpandsAndCollapses_nameIsKept() {
        Tile settings = tile("Settings"), chrome = tile("com.android.chrome");
        // Dropping the pinned tile onto Settings merges both into a folder in Settings' cell 0,2,
        // leaving the folder and the calendar tile on the grid.
        dropOnto(chrome, settings);
        FolderTile folder = folder();
        assertNotNull(folder);
        assertEquals("0,2 2x2", at(folder));
        assertEquals(2, screen().getAdapter().getCount());
        assertEquals(List.of("Chrome", "Settings"), labels(folder));

        // the new folder is selected: a tap opens it, and its name bar can be edited
        click(folder, R.id.tile);
        assertTrue(folder.isExpanded());
        View expanded = grid().findTileExpandedView(folder);
        assertNotNull(expanded);
        TextView label = expanded.findViewById(R.id.folderBorderTopLabel);
        // A new folder is labelled with the default name string until its name bar is edited.
        assertEquals(start.getString(R.string.name_folder), label.getText().toString());
        expanded.findViewById(R.id.folderBorderTopWrapper).performClick();
        EditText edit = expanded.findViewById(R.id.folderBorderTopEditLabel);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.setText("Tools");
        // Clearing focus commits the text to both the folder's label and the label view.
        edit.clearFocus();
        TestApps.idle();
        assertEquals("Tools", folder.getLabel());
        assertEquals("Tools", label.getText().toString());

        // out of edit mode a tap closes and opens it
        start.onBackPressed();
        click(folder, R.id.tile);
        assertFalse(folder.isExpanded());
        assertNull(grid().findTileExpandedView(folder));
        click(folder, R.id.tile);
        assertTrue(folder.isExpanded());
        assertNotNull(grid().findTileExpandedView(folder));

        // Destroying and relaunching checks that the folder, its name and its contents are stored
        // and read back.
        controller.pause().stop().destroy();
        launch();
        folder = folder();
        assertNotNull(folder);
        assertEquals("Tools", folder.getLabel());
        assertEquals(List.of("Chrome", "Settings"), labels(folder));
    }

    @Test
    public void folderTakesMoreTilesButNoFoldersAndShowsTheOnesLeft() {
        Tile settings = tile("Settings"), chrome = tile("com.android.chrome"), calendar = tile("com.google.android.calendar");
        dropOnto(chrome, settings);
        FolderTile folder = folder();
        start.onBackPressed();

        // A tile dropped onto an existing folder joins that same folder, leaving the folder alone
        // on the grid.
        dropOnto(calendar, folder);
        assertSame(folder, folder());
        assertEquals(3, folder.getTiles().size());
        assertEquals(1, screen().getAdapter().getCount());
        start.onBackPressed();

        TestApps.install("com.example.notes", "Notes", 0);
        pin("com.example.notes");
        Tile notes = tile("com.example.notes");
        // A folder dropped onto a tile neither nests nor merges: the tile stays out, the folder
        // keeps three tiles, and the two don't overlap.
        dropOnto(folder, notes);
        assertFalse(notes.isInFolder());
        assertEquals(3, folder.getTiles().size());
        assertEquals(2, screen().getAdapter().getCount());
        assertNoOverlap();

        // two of its apps go at once: the folder shows the one left
        ViewGroup thumbnails = tileView(folder).findViewById(R.id.folderTiles);
        assertEquals(3, thumbnails.getChildCount());
        TestApps.remove("com.android.chrome");
        TestApps.remove("com.google.android.calendar");
        // The broadcast names only one of the two removed packages, yet both apps leave the
        // folder.
        start.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.fromParts("package", "com.android.chrome", null)));
        TestApps.idle();
        assertEquals(List.of("Settings"), labels(folder));
        // The thumbnail container is the same object read before the removal, so the folder
        // updates its thumbnails in place.
        assertEquals(1, thumbnails.getChildCount());
    }
}
