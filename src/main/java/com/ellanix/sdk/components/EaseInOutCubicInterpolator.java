/*
 * Maps animation progress onto an ease-in-out cubic curve, slow at both ends: 0.25 gives 0.0625,
 * 0.5 gives 0.5, and 0.75 gives 0.9375.
 */
package com.ellanix.sdk.components;

import android.animation.TimeInterpolator;

public class EaseInOutCubicInterpolator implements TimeInterpolator {

    @Override
    public float getInterpolation(float t) {
        t *= 2;
        if (t < 1) {
            return 0.5f * t * t * t;
        } else {
            t -= 2;
            return 0.5f * (t * t * t + 2);
        }
    }

}
