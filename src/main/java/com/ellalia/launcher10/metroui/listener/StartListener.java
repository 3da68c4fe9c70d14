/*
 * Gives start-screen code the current StartScreen and a way to lock and unlock the view pager.
 */
package com.ellalia.launcher10.metroui.listener;

import com.ellalia.launcher10.metroui.fragment.StartScreen;

public interface StartListener {
    StartScreen getCurrentStartScreen();
    void onLockViewPager();
    void onUnlockViewPager();
}
