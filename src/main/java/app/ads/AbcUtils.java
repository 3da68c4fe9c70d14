package app.ads;

import android.util.Log;

class AbcUtils {
    // Loads that failed in a row; AdConfig.loadAds counts them when loadNextOnFailure is set.
    static int failureCount;

    static void log(String message) {
        Log.d("Ads", message);
    }
}
