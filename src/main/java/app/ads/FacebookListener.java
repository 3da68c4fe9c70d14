/*
 * Holds one Audience Network interstitial and shows the ad given to the constructor from the load
 * callback. A load error is only logged through AdUtils.log, and no new load is started.
 */
package app.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

// Shows an Audience Network interstitial as soon as it has loaded.
class FacebookListener implements InterstitialAdListener {
    private final InterstitialAd ad;

    FacebookListener(InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onAdLoaded(Ad loaded) {
        ad.show();
    }

    @Override
    public void onError(Ad failed, AdError error) {
        AdUtils.log("Audience Network interstitial failed to load: " + error.getErrorMessage());
    }
}
