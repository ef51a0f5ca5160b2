/*
 * Runnable that passes a new ad duration, given as text, to the timer view and then tells the
 * publisher RhythmEvent.AdDurationChange.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**duration change in between**/
final class DurationChangeTask implements Runnable {
    final String duration;
    final String url;
    final RhythmVideoAdInternal outer;

    DurationChangeTask(final RhythmVideoAdInternal outer, final String duration, final String url) {
        this.outer = outer;
        this.duration = duration;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            if (this.outer.rhythmTimerView != null) {
                // A null or non-numeric duration throws here, before dispatch, so the publisher is
                // not told; without a timer view neither step runs.
                this.outer.rhythmTimerView.durationChanged(Double.parseDouble(this.duration));
                this.outer.dispatchEventToPublisher(RhythmEvent.AdDurationChange, this.url);
            }

        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
