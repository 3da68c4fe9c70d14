/*
 * Small helpers shared by the ads code: debug logging under the "Ads" tag, a JSON check, and opt
 * lookups that also accept a null object.
 */
package app.ads;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class AdUtils {
    // Loads that failed in a row; AdConfig.loadAds counts them when loadNextOnFailure is set.
    static int failureCount;

    static void log(String message) {
        Log.d("Ads", message);
    }

    /**
     * Null or empty input gives false, and so does any text that does not parse as a JSON object,
     * such as a JSON array.
     */
    static boolean isValidJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A null object returns the fallback, so callers can chain lookups on entries that may be
     * absent.
     */
    static String optString(JSONObject object, String key, String fallback) {
        return object == null ? fallback : object.optString(key, fallback);
    }

    static int optInt(JSONObject object, String key, int fallback) {
        return object == null ? fallback : object.optInt(key, fallback);
    }
}
