// Stand-in for the AdMob SDK class AdSize: no network, never shows a real ad.
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Sizeless here; AdMob's is 320x50.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
