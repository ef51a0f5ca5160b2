/*
 * Runnable that resumes playback bookkeeping on the outer ad: it restarts the countdown timer view
 * if there is one, and on a change into the playing state it fires "resume" and tells the
 * publisher RhythmEvent.AdPlaying.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**Resume video**/
final class AdResumedTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    AdResumedTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            if (this.outer.rhythmTimerView != null) {
                this.outer.rhythmTimerView.resumeTimer();
            }
            // The timer resumes on every run, but the event pair fires only on a transition, so a
            // repeated resume while already playing sends nothing new.
            if (this.outer.currentState != RhythmVideoAdInternal.State.playing) {
                this.outer.currentState = RhythmVideoAdInternal.State.playing;
                this.outer.fireEvent("resume");
                this.outer.dispatchEventToPublisher(RhythmEvent.AdPlaying, this.url);
            }
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
