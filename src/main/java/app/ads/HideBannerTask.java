package app.ads;

import android.view.WindowManager;

// Takes the banner's window (AdConfig.layout) away.
class HideBannerTask implements Runnable {
    private final WindowManager windowManager;

    HideBannerTask(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    @Override
    public void run() {
        // A banner's window also goes when its activity's window goes; then nothing is left to remove.
        if (AdConfig.bannerActive && AdConfig.layout.getParent() != null) {
            windowManager.removeView(AdConfig.layout);
        }
        // Cleared even when nothing was removed; checking bannerActive first means layout is never
        // read before a banner was added.
        AdConfig.bannerActive = false;
    }
}
