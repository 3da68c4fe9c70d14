/*
 * Registers fake launchable apps with Robolectric and drives the launcher in tests. install adds a
 * package and an exported MAIN/LAUNCHER activity to the shadow package manager, and a
 * LauncherActivityInfo to the shadow LauncherApps, for the current user. remove takes the package
 * out of both. startLauncher runs the Start activity through setup and then idle. startScreen and
 * allApps read fragments from Start's support fragment manager, and touch sends one synthetic
 * MotionEvent to a view.
 */
package com.ellalia.launcher10.metroui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import android.support.v4.app.Fragment;

import com.ellalia.launcher10.metroui.fragment.AllApps;
import com.ellalia.launcher10.metroui.fragment.StartScreen;
import com.google.common.collect.Multimap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

// The host's part: makes launchable apps known to Robolectric's package manager and launcher-apps service.
public class TestApps {

    /**
     * The component's class is packageName + ".Main", so "com.example.notes" gives
     * com.example.notes/com.example.notes.Main; firstInstallTime is used as both install and
     * update time.
     */
    public static ComponentName install(String packageName, String label, long firstInstallTime) {
        Context context = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        ApplicationInfo appInfo = new ApplicationInfo();
        appInfo.packageName = packageName;
        appInfo.name = label;
        appInfo.nonLocalizedLabel = label;
        appInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        appInfo.enabled = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = appInfo;
        packageInfo.firstInstallTime = firstInstallTime;
        packageInfo.lastUpdateTime = firstInstallTime;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        // The returned ActivityInfo is edited in place, so the label, owning ApplicationInfo and
        // exported flag set below are what later lookups of this component see.
        ActivityInfo activityInfo = shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = appInfo;
        activityInfo.exported = true;
        // MAIN plus LAUNCHER (and DEFAULT) lets queries for launchable activities resolve this
        // component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        // The LauncherActivityInfo is built through ReflectionHelpers around a
        // LauncherActivityInfoInternal whose IncrementalStatesInfo says not loading, with progress
        // 1f.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        activityInfo,
                        new IncrementalStatesInfo(false, 1f, firstInstallTime), Process.myUserHandle())));
        launcherApps(context).addActivity(Process.myUserHandle(), info);
        return component;
    }

    /**
     * Clears the package from the package manager, then drops every LauncherActivityInfo of that
     * package from ShadowLauncherApps' static "activityList" multimap, for any user key; removeIf
     * on values() edits the multimap itself.
     */
    public static void remove(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).deletePackage(packageName);
        Multimap<?, LauncherActivityInfo> activities = ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        activities.values().removeIf(info -> info.getComponentName().getPackageName().equals(packageName));
    }

    // lets the launcher's background loads finish and the main looper run what they post
    public static void idle() {
        // Each of 30 rounds sleeps 30 ms of real time for background threads, then advances the
        // main looper 100 ms and runs what is due: about 0.9 s of wall time and 3 s of looper time
        // in all.
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupt becomes an unchecked exception, so the test fails instead of going
                // on half-idled.
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0; the event comes from
        // MotionEvent's pool and is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public static ActivityController<Start> startLauncher() {
        // setup() takes the activity through create, start, resume and visible before idle lets
        // its loads finish.
        ActivityController<Start> controller = Robolectric.buildActivity(Start.class).setup();
        idle();
        return controller;
    }

    public static StartScreen startScreen(Start start) {
        return (StartScreen) fragment(start, StartScreen.class);
    }

    public static AllApps allApps(Start start) {
        return (AllApps) fragment(start, AllApps.class);
    }

    /**
     * Returns the first attached fragment of that type in fragment-manager order, or null when
     * there is none.
     */
    private static Fragment fragment(Start start, Class<?> type) {
        for (Fragment fragment : start.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return fragment;
        return null;
    }

    private static ShadowLauncherApps launcherApps(Context context) {
        return shadowOf((LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE));
    }
}
