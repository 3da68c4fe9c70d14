package app.ads;

import android.content.Context;
import android.view.WindowManager;

// AdConfig.showBanner's banner; the position is already in the layout params' gravity.
class ShowBannerTask extends StartBannerTask {

    /**
     * Runs exactly as StartBannerTask: the new banner replaces any banner already shown.
     */
    ShowBannerTask(Context context, WindowManager windowManager, String adType, String adUnitId, WindowManager.LayoutParams layoutParams, int position) {
        super(context, windowManager, adType, adUnitId, layoutParams);
    }
}
