package app.ads;

import android.util.Base64;

// Names used in the ads config, kept in Base64; decode them with decode().
class AdConstants {
    static final String TYPE_ADMOB = "YWRtb2I=";              // admob
    static final String TYPE_FACEBOOK = "ZmFjZWJvb2s=";       // facebook
    static final String TYPE_UNSUPPORTED = "dW5zdXBwb3J0ZWQ="; // unsupported
    static final String KEY_ADS = "YWRz";                     // ads
    static final String KEY_AD_TYPE = "YWRfdHlwZQ==";         // ad_type
    static final String KEY_AD_ID = "YWRfaWQ=";               // ad_id
    static final String KEY_START = "c3RhcnQ=";               // start
    static final String KEY_INTERVAL = "aW50ZXJ2YWw=";        // interval
    static final String KEY_PLACEMENT = "cGxhY2VtZW50";       // placement
    static final String KEY_COUNT_PREFIX = "Y291bnRf";        // count_
    static final String KEY_BACK_PRESS = "YmFja19wcmVzcw==";  // back_press

    /**
     * Decodes with the platform default charset. Every name above goes through here before use, so
     * compare against the decoded value, never the stored one.
     */
    static String decode(String value) {
        return new String(Base64.decode(value, Base64.DEFAULT));
    }
}
