package com.ellalia.launcher10.metroui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

// Starts the launcher in its host (Robolectric) with a few installed apps, prints what the screen shows
// and saves it as target/launcher.png. Run: mvn -B -q test -Dtest=LauncherRun -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {

    @Test
    public void run() throws Exception {
        long now = System.currentTimeMillis();
        TestApps.install("com.android.chrome", "Chrome", now - 30L * 24 * 60 * 60 * 1000);
        TestApps.install("com.google.android.gm", "Gmail", now - 30L * 24 * 60 * 60 * 1000);
        TestApps.install("com.example.notes", "Notes", now - 30L * 24 * 60 * 60 * 1000);
        TestApps.install("com.example.weather", "Weather", now - 60 * 60 * 1000);
        TestApps.install("com.example.2048", "2048", now - 30L * 24 * 60 * 60 * 1000);

        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        Start start = controller.get();
        // let the background loads finish and the main looper run what they post
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        for (Fragment fragment : start.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StartScreen && ((StartScreen) fragment).getAdapter() != null) {
                System.out.println("Start screen " + ((StartScreen) fragment).getScreenNum() + ":");
                for (Tile tile : ((StartScreen) fragment).getAdapter().getTiles()) {
                    String label = tile instanceof ShortcutTile ? ((ShortcutTile) tile).getLabel()
                            : tile instanceof FolderTile ? "folder " + ((FolderTile) tile).getLabel() : tile.getTileType();
                    System.out.println("  " + label + " at " + tile.getX() + "," + tile.getY() + " size " + tile.getWidth() + "x" + tile.getHeight());
                }
            }
        }
        View allAppsList = start.findViewById(R.id.allAppsList);
        if (allAppsList != null) {
            System.out.println("All apps:");
            ListAdapter adapter = ((HeaderListView) allAppsList).getListView().getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof App && ((App) item).getLabel() != null)
                    System.out.println("    " + ((App) item).getLabel() + (((App) item).isRecent() ? " (new)" : ""));
                else if (item instanceof String)
                    System.out.println("  " + item);
            }
        }

        View decor = start.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/launcher.png (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        controller.pause().stop().destroy();
    }
}
