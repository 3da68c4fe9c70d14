package app.ads;

import android.app.Activity;

/**
 * Entry point for pages that show the start banner; position goes unchanged to
 * AdConfig.startBanner.
 */
public class AdHelper {

    // Shows the "start_banner" banner at the given position (see AdConfig.startBanner) once the
    // activity's window is attached: the banner is a sub-window and needs the window's token.
    public static void init(final Activity activity, final int position) {
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                AdConfig.startBanner(activity, position);
            }
        });
    }
}
