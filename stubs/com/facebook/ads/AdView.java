// Stand-in for the Audience Network SDK class AdView: no network, never shows a real ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

// An empty banner.
public class AdView extends RelativeLayout implements Ad {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /**
     * Empty here; the SDK requests a banner ad over the network.
     */
    public void loadAd() {
    }
}
