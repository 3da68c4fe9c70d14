// Stand-in for the Audience Network SDK class InterstitialAdListener: no network, never shows a real ad.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
}
