// Stand-in for the Audience Network SDK class Ad: no network, never shows a real ad.
package com.facebook.ads;

public interface Ad {
}
