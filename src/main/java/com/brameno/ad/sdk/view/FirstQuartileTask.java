/*
 * Runnable that records the first quartile of playback by firing "firstQuartile" and then telling
 * the publisher RhythmEvent.AdVideoFirstQuartile with the stored URL.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.RhythmEvent;

/**Ad on first quartile**/
final class FirstQuartileTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    FirstQuartileTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.fireEvent("firstQuartile");
            this.outer.dispatchEventToPublisher(RhythmEvent.AdVideoFirstQuartile, this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
