package com.ellalia.launcher10.metroui.helper;

import android.view.animation.Interpolator;

// Ease in and out (quint): a slow lift, a fast travel and a soft landing, without overshoot.
public class LiveTileAnimationInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        if (input < 0.5f) {
            // The halves meet at 0.5: 16 * 0.5^5 = 0.5, and t = -1 gives 1 - 0.5 = 0.5.
            return 16 * input * input * input * input * input;
        }
        float t = 2 * input - 2;
        return 1 + t * t * t * t * t / 2;
    }
}
