/*
 * Runnable that decides whether the skip bar stays visible: video ads follow isSkippable, display
 * ads only count as skippable in fullscreen, where it also marks the skip button as due and shows
 * it.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.util.RLog;

/**
 * Hides the skip bar when the ad is not skippable
 */
final class CloseDisplayButtonTask implements Runnable {
    final RhythmVideoAdInternal outer;

    CloseDisplayButtonTask(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        try {
            RLog.d(" ============== Ad is skippable to set delay " + this.outer.isSkippable);
            if (this.outer.skipBar != null) {
                // Starts false, so a display ad that is not fullscreen always has its skip bar
                // hidden.
                Boolean isAdSkippable = false;
                if (this.outer.isDisplayAd) {
                    // display ads are only skippable in full screen
                    if (this.outer.isFullscreen) {
                        // Worked case: fullscreen with adHasTimerDuration false gives true
                        // whatever isSkippable holds; with a timer duration, isSkippable decides.
                        isAdSkippable = this.outer.adHasTimerDuration ? this.outer.isSkippable : true;
                        this.outer.isTimeToShowSkipButton = true;
                        this.outer.showSkip();
                    }
                } else {
                    isAdSkippable = this.outer.isSkippable;
                }
                // Only hides the bar; a skippable result leaves its visibility as it was.
                if (!isAdSkippable) {
                    this.outer.skipBar.setVisibility(View.GONE);
                }
            }
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
