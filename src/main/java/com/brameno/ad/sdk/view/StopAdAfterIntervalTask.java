package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.RLog;

/**
 * Stop the Ad after some interval
 */
final class StopAdAfterIntervalTask implements Runnable {
    /**
     * Milliseconds, passed straight to Thread.sleep. No other delay applies before the stop.
     */
    final int interval = 500;
    final RhythmVideoAdInternal outer;

    /**
     * outer must be non-null, because run() calls stopAd on it with no check.
     */
    StopAdAfterIntervalTask(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    /**
     * Waits for the interval before stopping the ad
     */
    @Override
    public final void run() {
        try {
            // Sleeping for 500 ms blocks the running thread. If interrupted, the stop still
            // happens early.
            Thread.sleep(this.interval);
        } catch (final InterruptedException e) {
            RLog.d("stopAdAfterInterval InterruptedException: " + e);
        }
        // The stop runs whether or not the wait completed.
        this.outer.stopAd("");
    }
}
