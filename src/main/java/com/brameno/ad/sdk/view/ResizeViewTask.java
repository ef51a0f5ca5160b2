/*
 * Runnable that calls resizeView on the outer ad with the stored URL on the thread it is posted
 * to, and reports any exception through rhythmVideoAd when set.
 */
package com.brameno.ad.sdk.view;

final class ResizeViewTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    ResizeViewTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.resizeView(this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
