/*
 * Each time the listener connects, a notification is posted or removed, or a GET_NOTIFICATION
 * broadcast arrives, this service rebuilds the full state from getActiveNotifications. The state
 * is a list of LiveTile objects and a count of notifications per package, sent as NEW_NOTIFICATION
 * to this app's own package. Settings decide whether anything is sent and which of the two parts
 * are filled.
 */
package com.ellalia.launcher10.metroui.listener;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.ellalia.launcher10.metroui.model.LiveTile;

import java.util.ArrayList;
import java.util.HashMap;

// Sends the whole current state of the notifications to Start, which clears and re-adds its live tiles on each.
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationListener extends NotificationListenerService {

    public static final String GET_NOTIFICATION_BROADCAST = "com.ellalia.launcher10.metroui.GET_NOTIFICATION";
    public static final String NEW_NOTIFICATION_BROADCAST = "com.ellalia.launcher10.metroui.NEW_NOTIFICATION";

    /**
     * Lets Start ask for the current state on demand, without waiting for a notification to
     * change.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendNotifications();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate and unregistered in onDestroy, so the pair always matches for the
        // life of the service.
        registerReceiver(mBroadcastReceiver, new IntentFilter(GET_NOTIFICATION_BROADCAST));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        sendNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendNotifications();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        sendNotifications();
    }

    private void sendNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both settings must be true. Otherwise nothing is sent at all, not even an empty list, so
        // Start keeps its last state.
        if (!prefs.getBoolean("live_tiles_purchased", false) || !prefs.getBoolean("live_tiles", true))
            return;
        StatusBarNotification[] notifications = null;
        try {
            // This throws while the listener is not yet connected. An empty list and map are then
            // still broadcast.
            notifications = getActiveNotifications();
        } catch (Exception e) {
            // not connected yet
        }
        ArrayList<LiveTile> liveTiles = new ArrayList<>();
        HashMap<String, Integer> badgeCounts = new HashMap<>();
        if (notifications != null) {
            for (StatusBarNotification notification : notifications) {
                // Ongoing notifications that cannot be cleared, and this app's own notifications,
                // never become tiles or counts.
                if (!notification.isClearable() || notification.getPackageName().equals(getPackageName()))
                    continue;
                if (prefs.getBoolean("live_tiles_notifications", true))
                    liveTiles.add(new LiveTile(notification));
                if (prefs.getBoolean("live_tiles_badge_counts", true)) {
                    Integer count = badgeCounts.get(notification.getPackageName());
                    // For example, three clearable notifications from one package give that
                    // package a count of 3.
                    badgeCounts.put(notification.getPackageName(), count == null ? 1 : count + 1);
                }
            }
        }
        Intent intent = new Intent(NEW_NOTIFICATION_BROADCAST);
        intent.setPackage(getPackageName());
        // Both extras are always sent. When their setting is off they are empty, so Start clears
        // what it showed for that part.
        intent.putParcelableArrayListExtra("list", liveTiles);
        intent.putExtra("badge_count", badgeCounts);
        sendBroadcast(intent);
    }
}
