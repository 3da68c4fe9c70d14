// Stand-in for the AdMob SDK class AdListener: no network, never shows a real ad.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
