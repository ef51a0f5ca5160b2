/*
 * Maps the three MRAID orientation choices to Android ActivityInfo screen-orientation constants
 * that can be handed to Activity.setRequestedOrientation.
 */
package com.brameno.ad.sdk.util;

import android.content.pm.ActivityInfo;

public enum MraidOrientation {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    final public int mActivityInfoOrientation;

    MraidOrientation(int orientation) {
        this.mActivityInfoOrientation = orientation;
    }
}
