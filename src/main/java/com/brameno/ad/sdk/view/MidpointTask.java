/*
 * Runnable that records the midpoint of playback by firing "midpoint" and then telling the
 * publisher RhythmEvent.AdVideoMidpoint with the stored URL.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**Ad on midpoint**/
final class MidpointTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    MidpointTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.fireEvent("midpoint");
            this.outer.dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint, this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
