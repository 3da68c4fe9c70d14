/*
 * Builds the banner view for the configured network and starts its load. AdMob gets a standard
 * BANNER, and Audience Network gets a 50dp-high banner. It then removes the current banner with
 * HideBannerTask, wraps the new view in a RelativeLayout and adds that as a window with the given
 * layout params. AdConfig.layout and AdConfig.bannerActive are shared with HideBannerTask and
 * change only after the window is actually added.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

// Puts the banner of the given network, inside AdConfig.layout, in a window of its own.
class StartBannerTask implements Runnable {
    private final Context context;
    private final WindowManager windowManager;
    private final String adType;
    private final String adUnitId;
    private final WindowManager.LayoutParams layoutParams;

    StartBannerTask(Context context, WindowManager windowManager, String adType, String adUnitId, WindowManager.LayoutParams layoutParams) {
        this.context = context;
        this.windowManager = windowManager;
        this.adType = adType;
        this.adUnitId = adUnitId;
        this.layoutParams = layoutParams;
    }

    @Override
    public void run() {
        View banner;
        if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_ADMOB))) {
            AdView adView = new AdView(context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            adView.loadAd(new AdRequest.Builder().build());
            banner = adView;
        } else if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_FACEBOOK))) {
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            adView.loadAd();
            banner = adView;
        } else {
            // This returns before HideBannerTask runs, so an unknown type leaves any current
            // banner on screen.
            AdUtils.log("Unsupported banner ad type: " + adType);
            return;
        }
        // One banner at a time: a new one takes the place of the old.
        new HideBannerTask(windowManager).run();
        RelativeLayout layout = new RelativeLayout(context);
        layout.addView(banner);
        // addView throws BadTokenException when the params' window token is not valid. The banner
        // is then only logged, and bannerActive stays false after the hide above.
        try {
            windowManager.addView(layout, layoutParams);
            // Set only after a successful addView, so HideBannerTask never removes a layout that
            // was never added.
            AdConfig.layout = layout;
            AdConfig.bannerActive = true;
        } catch (WindowManager.BadTokenException e) {
            AdUtils.log("Cannot show banner: " + e.getMessage());
        }
    }
}
