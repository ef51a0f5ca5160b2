/*
 * Runnable that records a pause on the outer ad: it fires the "pause" event and then tells the
 * publisher RhythmEvent.AdPaused with the stored URL.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**Pause video**/
final class AdPausedTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    AdPausedTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            // If fireEvent throws, the publisher dispatch below is skipped and only the exception
            // report runs.
            this.outer.fireEvent("pause");
            this.outer.dispatchEventToPublisher(RhythmEvent.AdPaused, this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
