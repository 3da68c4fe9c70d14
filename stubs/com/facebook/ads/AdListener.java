// Stand-in for the Audience Network SDK class AdListener: no network, never shows a real ad.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);
}
