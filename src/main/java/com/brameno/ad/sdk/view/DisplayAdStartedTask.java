/*
 * Runnable for the start of a display ad: it calls onAdStarted, clears the load timeout, moves the
 * state to playing, fires "start" and tells the publisher RhythmEvent.AdVideoStart. After that it
 * schedules the close button, marks the ad viewable and restarts the timer view.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**Ad started**/
final class DisplayAdStartedTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    DisplayAdStartedTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.onAdStarted(this.url);
            // Clearing timeOut and dismissing the error timer pairs with the flag and timer set
            // when the VPAID template starts loading.
            this.outer.timeOut = false;
            this.outer.dismissErrorTimer();

            this.outer.currentState = RhythmVideoAdInternal.State.playing;
            this.outer.fireEvent("start");
            this.outer.dispatchEventToPublisher(RhythmEvent.AdVideoStart, this.url);

            this.outer.showCloseDisplayButtonAfterDelay();
            this.outer.setViewableProperty(true);
            // Without a timer view, the timer resume and the timer visibility update are both
            // skipped.
            if (this.outer.rhythmTimerView != null) {
                this.outer.rhythmTimerView.resumeTimer();
                this.outer.setTimerVisibility();
            }

        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
