/*
 * Installs six fake apps in the Robolectric host, starts the launcher activity and prints what it
 * built. One app is registered as the http handler, and one is installed an hour ago while the
 * others are a month old. It prints each pinned tile's position and size. It then walks the All
 * Apps adapter, printing app rows indented, string rows less indented, and marking apps that
 * report as recent with "(new)". Finally it draws the window's decor view into a bitmap, writes it
 * as a PNG and tears the activity down.
 */
package com.ellalia.launcher10.metroui;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.model.App;
import com.ellalia.launcher10.metroui.model.FolderTile;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.HeaderListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// Starts the launcher in its host (Robolectric) with a few installed apps, prints what the screen shows
// and saves it as target/launcher.png. Run: mvn -B -q test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        long now = System.currentTimeMillis();
        // 30 days in milliseconds is 2,592,000,000, which is past the int range, so the 30L makes
        // the whole product long.
        long monthAgo = now - 30L * 24 * 60 * 60 * 1000;
        // Chrome answers http links, so it is the browser
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit view intents resolved for starting an activity only match filters that list
        // CATEGORY_DEFAULT, so without it this package would not count as the http handler.
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("http");
        // install returns the activity's ComponentName, which is what the filter is attached to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(TestApps.install("com.android.chrome", "Chrome", monthAgo), browser);
        TestApps.install("com.google.android.gm", "Gmail", monthAgo);
        TestApps.install("com.google.android.calendar", "Calendar", monthAgo);
        TestApps.install("com.google.android.deskclock", "Clock", monthAgo);
        TestApps.install("com.example.2048", "2048", monthAgo);
        // Unlike the month-old installs, this one is an hour old, so it is the candidate for the
        // "(new)" mark below.
        TestApps.install("com.example.notes", "Notes", now - 60 * 60 * 1000);

        ActivityController<Start> controller = TestApps.startLauncher();
        Start start = controller.get();
        StartScreen startScreen = TestApps.startScreen(start);
        System.out.println("Start screen:");
        // Shortcut tiles print their label, folders print "folder" plus their label, and any other
        // tile prints its tile type string.
        for (Tile tile : startScreen.getAdapter().getTiles()) {
            String label = tile instanceof ShortcutTile ? ((ShortcutTile) tile).getLabel()
                    : tile instanceof FolderTile ? "folder " + ((FolderTile) tile).getLabel() : tile.getTileType();
            System.out.println("  " + label + " at " + tile.getX() + "," + tile.getY() + " size " + tile.getWidth() + "x" + tile.getHeight());
        }
        View allAppsList = start.findViewById(R.id.allAppsList);
        // The lookup can return null when the All Apps list is not part of the current layout;
        // that section is then skipped.
        if (allAppsList != null) {
            System.out.println("All apps:");
            ListAdapter adapter = ((HeaderListView) allAppsList).getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                // App rows with a null label are skipped, and rows that are neither App nor String
                // print nothing.
                if (item instanceof App && ((App) item).getLabel() != null)
                    System.out.println("    " + ((App) item).getLabel() + (((App) item).isRecent() ? " (new)" : ""));
                else if (item instanceof String)
                    System.out.println("  " + item);
            }
        }

        View decor = start.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so Math.max(1, ...) keeps a decor view
        // that was never laid out from failing the run.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launcher.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        controller.pause().stop().destroy();
    }
}
