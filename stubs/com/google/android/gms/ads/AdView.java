// Stand-in for the AdMob SDK class AdView: no network, never shows a real ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

// An empty banner.
public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Fetches nothing, unlike AdMob.
     */
    public void loadAd(AdRequest request) {
    }
}
