// Stand-in for the Audience Network SDK class AdSize: no network, never shows a real ad.
package com.facebook.ads;

public final class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
