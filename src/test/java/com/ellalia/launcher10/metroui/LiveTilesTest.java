/*
 * Tests live tiles by driving NotificationListener by hand instead of through the system.
 * grantNotificationAccess mimics the user granting access and then creates and connects the
 * listener. post adds an active notification through the shadow, hands it to onNotificationPosted
 * and lets the main looper run. Tests then read the email app's tile model and its view's title
 * and badge. The purchase flag and the notification and badge switches are preferences written
 * before the launcher starts. Contacts and gallery live tiles are built and updated directly
 * against a detached view. The reminder test moves the stored time of the last reminder back and
 * resumes Start to see whether it posts again.
 */
package com.ellalia.launcher10.metroui;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.ellalia.launcher10.metroui.listener.NotificationListener;
import com.ellalia.launcher10.metroui.model.LiveTileContacts;
import com.ellalia.launcher10.metroui.model.LiveTileGallery;
import com.ellalia.launcher10.metroui.model.ShortcutTile;
import com.ellalia.launcher10.metroui.model.Tile;
import com.ellalia.launcher10.metroui.view.TilesGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Live tiles (paid): notifications as live tiles with badge counts, the contacts tile rule, and the purchase reminder.
@RunWith(RobolectricTestRunner.class)
public class LiveTilesTest {
    private static final String EMAIL = "com.android.email"; // pinned by default as a 2x2 tile

    private Application app;
    /**
     * Stays null until grantNotificationAccess runs, so post and the removal steps must only be
     * used after it.
     */
    private NotificationListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Installed before every test so each launcher's default layout includes this tile; the 0
        // puts the install time far in the past.
        TestApps.install(EMAIL, "Email", 0);
    }

    // What the system does once the user grants notification access: the setting names the listener, which runs and connects.
    private void grantNotificationAccess() {
        ComponentName component = new ComponentName(app, NotificationListener.class);
        // A single flattened component stands in for the setting's whole value, naming only this
        // listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", component.flattenToString());
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = component;
        // The shadow's running-service list is replaced by just this listener's entry, as if the
        // system had started it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        // Built through Robolectric so the service has a context; onListenerConnected is called
        // directly because nothing in the host binds it.
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        listener.onListenerConnected();
    }

    private StatusBarNotification post(String packageName, String title) {
        Notification notification = new Notification.Builder(app, "c").setContentTitle(title).setContentText("text").build();
        // addActiveNotification returns only the key, so the loop finds the matching
        // StatusBarNotification the listener reports; if none matches, sbn stays null and null is
        // posted.
        String key = shadowOf(listener).addActiveNotification(packageName, 1, notification);
        StatusBarNotification sbn = null;
        for (StatusBarNotification n : listener.getActiveNotifications())
            if (n.getKey().equals(key))
                sbn = n;
        listener.onNotificationPosted(sbn);
        // Runs work queued on the main looper by the listener and launcher so that callers can
        // assert right after post.
        TestApps.idle();
        return sbn;
    }

    /**
     * Returns the first shortcut tile for the package, or null, which makes shown fail with a
     * NullPointerException.
     */
    private static Tile tile(Start start, String packageName) {
        for (Tile tile : TestApps.startScreen(start).getAdapter().getTiles())
            if (tile instanceof ShortcutTile && packageName.equals(((ShortcutTile) tile).getPackageName()))
                return tile;
        return null;
    }

    // "title, badge" as the tile's view shows them
    private static String shown(Start start, String packageName) {
        StartScreen startScreen = TestApps.startScreen(start);
        View view = ((TilesGridView) startScreen.getView().findViewById(R.id.pinnedTiles)).findTileView(tile(start, packageName));
        TextView badge = view.findViewById(R.id.badgeCount);
        TextView title = view.findViewById(R.id.liveTileTitle);
        // A missing title view or hidden badge prints "-": "New mail, 1" means title and badge,
        // "-, 1" means badge only, "-, -" means neither.
        return (title == null ? "-" : title.getText()) + ", " + (badge.getVisibility() == View.VISIBLE ? badge.getText() : "-");
    }

    @Test
    public void notificationShowsOnItsAppsTileWithBadgeUntilRemoved() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("live_tiles_purchased", true).commit();
        grantNotificationAccess();
        Start start = TestApps.startLauncher().get();

        StatusBarNotification sbn = post(EMAIL, "New mail");
        Tile tile = tile(start, EMAIL);
        // One posted notification gives exactly one live tile on the tile model.
        assertEquals(1, tile.getLiveTiles().size());
        assertEquals("New mail, 1", shown(start, EMAIL));

        // The system would both drop the notification from the active list and report its removal,
        // so both are done here.
        listener.cancelNotification(sbn.getKey());
        listener.onNotificationRemoved(sbn);
        TestApps.idle();
        assertEquals(0, tile.getLiveTiles().size());
        assertEquals("-, -", shown(start, EMAIL));
    }

    @Test
    public void withoutThePurchaseNoLiveTileOrBadge() {
        grantNotificationAccess();
        Start start = TestApps.startLauncher().get();
        // live_tiles_purchased was never written, so even a connected listener and a posted
        // notification leave the tile plain.
        post(EMAIL, "New mail");
        assertEquals("-, -", shown(start, EMAIL));
    }

    @Test
    public void settingsTurnNotificationsAndBadgeCountsOffApart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Notifications are off while badge counts keep their default, which gives a badge with no
        // title: "-, 1".
        prefs.edit().putBoolean("live_tiles_purchased", true).putBoolean("live_tiles_notifications", false).commit();
        grantNotificationAccess();
        ActivityController<Start> launcher = TestApps.startLauncher();
        post(EMAIL, "New mail");
        assertEquals("-, 1", shown(launcher.get(), EMAIL));

        // back from Settings: the launcher asks the listener again
        prefs.edit().putBoolean("live_tiles_notifications", true).putBoolean("live_tiles_badge_counts", false).commit();
        // A full stop, restart and resume cycle; with the two switches swapped, the result flips
        // to a title with no badge.
        launcher.pause().stop().restart().resume();
        TestApps.idle();
        assertEquals("New mail, -", shown(launcher.get(), EMAIL));
    }

    @Test
    public void contactsLiveTileOnlyOnBigTilesWithMoreContactsThanCells() {
        Start start = TestApps.startLauncher().get();
        Tile tile = tile(start, EMAIL); // 2x2: 3x3 cells
        // The tile has 9 cells, so 9 contacts (not more than 9) are refused, while 10 are
        // accepted.
        tile.addLiveTile(new LiveTileContacts(EMAIL, contacts(9)));
        assertEquals(0, tile.getLiveTiles().size());
        tile.addLiveTile(new LiveTileContacts(EMAIL, contacts(10)));
        assertEquals(1, tile.getLiveTiles().size());
        // At 1x1 even 100 contacts add nothing, and the count stays at the one live tile accepted
        // earlier.
        tile.resize(TestApps.startScreen(start)); // 1x1
        tile.addLiveTile(new LiveTileContacts(EMAIL, contacts(100)));
        assertEquals(1, tile.getLiveTiles().size());
    }

    @Test
    public void contactsLiveTileThatHadTooFewContactsShowsThemOnceItHasMore() {
        Start start = TestApps.startLauncher().get();
        Tile tile = tile(start, EMAIL); // 2x2: 3x3 cells
        LiveTileContacts liveTile = new LiveTileContacts(EMAIL, contacts(9));
        // A throwaway RelativeLayout serves as the parent; the view never joins the screen.
        View view = liveTile.createView(start, start.getLayoutInflater(), new RelativeLayout(start));
        liveTile.updateView(TestApps.startScreen(start), view, tile, false);
        TestApps.idle();
        liveTile.setContacts(contacts(10));
        liveTile.updateView(TestApps.startScreen(start), view, tile, false);
        TestApps.idle();
        // The first update had only 9 contacts; after 10 arrive, the grid shows 9 children, one
        // per cell of the 3x3 tile, not 10.
        assertEquals(9, ((ViewGroup) view.findViewById(R.id.liveTile)).getChildCount());
    }

    @Test
    public void galleryLiveTileKeepsShowingItsPictureWhenThePictureChanges() {
        Start start = TestApps.startLauncher().get();
        Uri picture = Uri.parse("content://media/external/images/media/1");
        // The first picture URI gets a stream supplier so the content resolver can open it in the
        // host.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        LiveTileGallery liveTile = new LiveTileGallery(EMAIL, "Beach", picture);
        View view = liveTile.createView(start, start.getLayoutInflater(), new RelativeLayout(start));
        liveTile.updateView(TestApps.startScreen(start), view, tile(start, EMAIL), 0, false, 0, false, "wallpaper");
        TestApps.idle();
        // Keeps the bitmap the ImageView holds before the image URI changes.
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.liveTileImage)).getDrawable()).getBitmap();
        liveTile.setImage(Uri.parse("content://media/external/images/media/2"));
        // A bitmap recycled while an ImageView still shows it fails when drawn, so it must stay
        // unrecycled after setImage.
        assertFalse(shown.isRecycled());
    }

    private static ArrayList<HashMap<String, Object>> contacts(int count) {
        ArrayList<HashMap<String, Object>> contacts = new ArrayList<>();
        // A long counter makes each "_id" a boxed Long, ids 0 to count-1.
        for (long i = 0; i < count; i++) {
            HashMap<String, Object> contact = new HashMap<>();
            contact.put("_id", i);
            contacts.add(contact);
        }
        return contacts;
    }

    @Test
    public void reminderComesADayAfterFirstStartThenWeeklyUntilNeverShow() throws Exception {
        ActivityController<Start> launcher = TestApps.startLauncher();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first start posts no reminder.
        assertNull(shadowOf(notifications).getNotification(Start.LIVE_TILES_NOTIFICATION));
        assertTrue(remindedDaysLater(launcher, 1));
        Notification reminder = shadowOf(notifications).getNotification(Start.LIVE_TILES_NOTIFICATION);
        assertEquals("Buy", reminder.actions[0].title.toString());
        assertEquals(Preferences.class.getName(), shadowOf(reminder.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // Six days since the last reminder gives none; the next call shifts one more day back,
        // seven in total, and one comes.
        assertFalse(remindedDaysLater(launcher, 6));
        assertTrue(remindedDaysLater(launcher, 1));

        reminder = shadowOf(notifications).getNotification(Start.LIVE_TILES_NOTIFICATION);
        assertEquals("Never show again", reminder.actions[1].title.toString());
        // Sending the second action's pending intent must cancel the reminder and stop it for
        // good, checked 30 days on.
        reminder.actions[1].actionIntent.send();
        TestApps.idle();
        assertNull(shadowOf(notifications).getNotification(Start.LIVE_TILES_NOTIFICATION));
        assertFalse(remindedDaysLater(launcher, 30));
    }

    // moves the last reminder's date back as if days had passed, then the user comes back to the launcher
    private boolean remindedDaysLater(ActivityController<Start> launcher, int days) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Everything is cancelled first, so a notification found afterwards was posted by this
        // resume.
        notifications.cancelAll();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long last = prefs.getLong("last_live_tiles_purchase_notification", 0);
        // Shifts back from whatever was stored, or from 0 if nothing was; days=1 subtracts
        // 86,400,000 ms, and 24L keeps the product long.
        prefs.edit().putLong("last_live_tiles_purchase_notification", last - days * 24L * 60 * 60 * 1000).commit();
        // Start only checks again when it is resumed, hence the pause and resume.
        launcher.pause().resume();
        return shadowOf(notifications).getNotification(Start.LIVE_TILES_NOTIFICATION) != null;
    }
}
