/*
 * Runnable that hands a loaded-ad notification and its URL to RhythmVideoAdInternal.onAdLoaded,
 * and reports any exception through the outer object's rhythmVideoAd when that reference is set.
 */
package com.brameno.ad.sdk.view;

final class AdLoadedTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    AdLoadedTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.onAdLoaded(this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
