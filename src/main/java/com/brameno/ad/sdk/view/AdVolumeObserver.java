/*
 * Settings observer bound to the outer ad, so each observed settings change makes
 * RhythmVideoAdInternal reapply its ad volume.
 */
package com.brameno.ad.sdk.view;

import android.content.Context;
import android.os.Handler;

import com.brameno.ad.sdk.settings.SettingsContentObserver;

/**
 * Used to get the callback when the observed settings change
 */
final class AdVolumeObserver extends SettingsContentObserver {
    final RhythmVideoAdInternal outer;

    AdVolumeObserver(final RhythmVideoAdInternal outer, final Context context, final Handler handler) {
        super(context, handler);
        this.outer = outer;
    }

    @Override
    public final void onChange(final boolean selfChange) {
        super.onChange(selfChange);

        // Runs after the superclass handling so the ad picks up the changed setting on every
        // notification, including self-caused ones.
        this.outer.setAdVolume();
    }
}
