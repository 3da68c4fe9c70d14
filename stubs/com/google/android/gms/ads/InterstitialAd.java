// Stand-in for the AdMob SDK class InterstitialAd: no network, never shows a real ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // Loads at once: reports loaded on the main looper.
    public void loadAd(AdRequest request) {
        // Never fails, unlike AdMob.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        // Logs; AdMob displays the ad.
        Log.i("AdMob", "interstitial " + adUnitId);
    }
}
