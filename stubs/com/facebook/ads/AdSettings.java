// Stand-in for the Audience Network SDK class AdSettings: no network, never shows a real ad.
package com.facebook.ads;

public class AdSettings {

    /**
     * Empty here; the SDK registers the hash as a test device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
