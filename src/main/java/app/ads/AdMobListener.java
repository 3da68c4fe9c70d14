package app.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

// Shows an AdMob interstitial as soon as it has loaded.
class AdMobListener extends AdListener {
    private final InterstitialAd ad;

    AdMobListener(InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onAdLoaded() {
        ad.show();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Only logged; no AdsListener hears of this failure.
        AdUtils.log("AdMob interstitial failed to load: " + errorCode);
    }
}
