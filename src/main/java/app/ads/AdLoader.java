/*
 * Wraps the interstitial of one placement. setConfig and setDefaultConfig supply JSON entries, and
 * adConfig picks the one that names the network and unit id. loadAds builds an AdMob or Audience
 * Network interstitial and starts its load, and the load callbacks lead to onLoaded or onFailed.
 * The flags loading, loaded, showWhenLoaded and shown decide what showAds does: show at once, wait
 * for the running load, or start a new one. Failures go to one listener that every AdLoader
 * shares.
 */
package app.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

// Loads and shows the interstitial of one placement's config, AdMob or Audience Network.
class AdLoader {
    /**
     * This field is static, so each new AdLoader's constructor replaces the listener for every
     * existing loader as well.
     */
    private static AdsListener listener;
    private JSONObject config;
    private JSONObject defaultConfig;
    private String placement;
    private boolean showWhenLoaded;
    private boolean loading;
    private boolean loaded;
    private boolean shown;
    private InterstitialAd adMobAd;
    private com.facebook.ads.InterstitialAd facebookAd;

    // The activity comes again with loadAds and showAds, which load in it.
    AdLoader(JSONObject config, Activity activity, AdsListener adsListener) {
        setConfig(config, activity, false);
        setListener(adsListener);
    }

    static void setListener(AdsListener adsListener) {
        listener = adsListener;
    }

    void setConfig(JSONObject config, Activity activity, boolean showWhenLoaded) {
        this.config = config;
        this.showWhenLoaded = showWhenLoaded;
        // The previous placement is kept when the config is null or has no KEY_PLACEMENT entry.
        placement = AdUtils.optString(config, AdConstants.decode(AdConstants.KEY_PLACEMENT), placement);
    }

    void setDefaultConfig(JSONObject defaultConfig) {
        this.defaultConfig = defaultConfig;
    }

    String getPlacement() {
        return placement;
    }

    void setPlacement(String placement) {
        this.placement = placement;
    }

    void setShown(boolean shown) {
        this.shown = shown;
    }

    String getAdType() {
        return AdUtils.optString(adConfig(), AdConstants.decode(AdConstants.KEY_AD_TYPE), "");
    }

    String getAdId() {
        return AdUtils.optString(adConfig(), AdConstants.decode(AdConstants.KEY_AD_ID), "");
    }

    // The placement's own entry, or the default entry when the placement names no ad type or id.
    private JSONObject adConfig() {
        String adType = AdUtils.optString(config, AdConstants.decode(AdConstants.KEY_AD_TYPE), "");
        String adId = AdUtils.optString(config, AdConstants.decode(AdConstants.KEY_AD_ID), "");
        // The placement's entry needs both a type and an id. If defaultConfig is null too,
        // getAdType returns an empty string and loadAds reports it as unsupported.
        return TextUtils.isEmpty(adType) || TextUtils.isEmpty(adId) ? defaultConfig : config;
    }

    void loadAds(Activity activity) {
        String adType = getAdType();
        // Both ads are cleared first, so show uses only the ad created by this load.
        adMobAd = null;
        facebookAd = null;
        loaded = false;
        // Set before the branches. The unsupported branch calls onFailed at once, which sets it
        // back to false before loadAds returns.
        loading = true;
        // Ad types are compared with the AdConstants values, ignoring case.
        if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_ADMOB))) {
            adMobAd = new InterstitialAd(activity);
            adMobAd.setAdUnitId(getAdId());
            adMobAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    onLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onFailed("AdMob error " + errorCode);
                }
            });
            adMobAd.loadAd(new AdRequest.Builder().build());
        } else if (adType.equalsIgnoreCase(AdConstants.decode(AdConstants.TYPE_FACEBOOK))) {
            facebookAd = new com.facebook.ads.InterstitialAd(activity, getAdId());
            facebookAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    onLoaded();
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    onFailed("Audience Network error: " + error.getErrorMessage());
                }
            });
            facebookAd.loadAd();
        } else {
            onFailed("Unsupported ad type: " + adType);
        }
    }

    // Shows the loaded ad, or loads one first and shows it once loaded.
    void showAds(Activity activity) {
        // The flag is set first, so a load already in progress shows its ad from onLoaded. While
        // loading is true, nothing more happens here.
        showWhenLoaded = true;
        if (loaded) {
            show();
        } else if (!loading) {
            loadAds(activity);
        }
    }

    private void onLoaded() {
        loading = false;
        loaded = true;
        if (showWhenLoaded) {
            show();
        }
    }

    private void onFailed(String message) {
        loading = false;
        // A later load started by loadAds alone therefore shows nothing until showAds is called
        // again. loaded stays false.
        showWhenLoaded = false;
        if (listener != null) {
            listener.onError(placement, message);
        }
    }

    // An interstitial shows once; the next show loads another.
    private void show() {
        if (shown) {
            return;
        }
        shown = true;
        showWhenLoaded = false;
        // With loaded back at false, the next showAds starts a new load instead of reusing this
        // ad.
        loaded = false;
        if (adMobAd != null) {
            adMobAd.show();
        } else {
            facebookAd.show();
        }
    }
}
