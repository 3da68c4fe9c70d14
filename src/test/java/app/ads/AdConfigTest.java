/*
 * Tests the ad layer from outside. A config is written as Base64 JSON into the prefs AdConfig
 * reads, then the launcher or AdHelper and AdConfig are driven, and the interstitials shown are
 * read back from log lines under the two ad network tags. The main looper is idled after each
 * step, so posted ad work has run before the log is read.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.ellalia.launcher10.metroui.Start;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A bare activity supplies the context and the prefs the config is stored in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Stores the config where AdConfig reads it: base64 JSON in its prefs.
    private void storeConfig(String json) {
        activity.getSharedPreferences("ad_prefs", 0).edit()
                .putString("ads_config", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP)).commit();
    }

    // What Start.onStart does; returns the interstitials shown.
    private List<String> start() {
        ShadowLog.clear();
        AdHelper.init(activity, 6);
        AdConfig.loadAndShowAds("start_app", activity);
        // Runs queued main-thread work so ads loaded in posted steps are logged before shown()
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    // The interstitials shown since the log was cleared, as "tag: message".
    private static List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("AdMob") || item.tag.equals("AudienceNetwork")) {
                shown.add(item.tag + ": " + item.msg);
            }
        }
        return shown;
    }

    @Test
    public void launcherStartsShowInterstitialOnStartsPickedByStartAndInterval() {
        // start 2 and interval 3: the trace expects ads on launcher starts 2, 5 and 8, the first
        // on start 2 and then every third.
        storeConfig("{\"ads\":{\"start_app\":{\"ad_type\":\"admob\",\"ad_id\":\"unit-1\",\"start\":2,\"interval\":3}}}");
        ActivityController<Start> launcher = Robolectric.buildActivity(Start.class);
        List<String> starts = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            ShadowLog.clear();
            if (i == 1) {
                launcher.setup();
            } else {
                launcher.pause().stop().restart().resume(); // back to the launcher from another app
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Each entry pairs the start number with its ads, so a mismatch shows which start
            // differs.
            starts.add(i + " " + shown());
        }
        assertEquals("[1 [], 2 [AdMob: interstitial unit-1], 3 [], 4 [], 5 [AdMob: interstitial unit-1],"
                + " 6 [], 7 [], 8 [AdMob: interstitial unit-1]]", starts.toString());
    }

    @Test
    public void startWithoutConfigShowsNoAd() {
        for (int i = 0; i < 3; i++) {
            // Three starts in a row with no stored config must each log nothing.
            assertEquals("[]", start().toString());
        }
    }

    @Test
    public void setDefaultAdsServeWhenThereIsNoConfig() {
        // With no stored config these defaults apply: start 1 and interval 2 give an ad on the
        // first and third start and none on the second.
        AdConfig.setDefaultAds(activity, "facebook", "placement-1", 1, 2, 0, 0, 0, 0);
        assertEquals("[AudienceNetwork: interstitial placement-1]", start().toString());
        assertEquals("[]", start().toString());
        assertEquals("[AudienceNetwork: interstitial placement-1]", start().toString());
    }

    @Test
    public void showBannerAddsTheBannerAndHideBannerRemovesIt() {
        storeConfig("{\"ads\":{\"banner\":{\"ad_type\":\"admob\",\"ad_id\":\"unit-2\"}}}");
        // The banner container and flag are static on AdConfig, which is how the test reaches
        // them.
        AdConfig.showBanner(activity, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdConfig.bannerActive);
        assertTrue(AdConfig.layout.isAttachedToWindow());
        assertTrue(AdConfig.layout.getChildAt(0) instanceof AdView);

        AdConfig.hideBanner(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AdConfig.bannerActive);
        // Hiding takes the container off the window as well as clearing the flag.
        assertFalse(AdConfig.layout.isAttachedToWindow());
    }
}
