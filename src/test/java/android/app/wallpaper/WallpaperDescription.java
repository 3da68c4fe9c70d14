package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

// Host stand-in: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class, which the SDK 35 jar lacks,
// so WallpaperManager can't load without it. Nothing in the launcher uses it.
public class WallpaperDescription {
    /**
     * Always an empty set of hints, never null.
     */
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
