/*
 * Runnable that calls expandView on the outer ad with the stored URL on the thread it is posted
 * to, and reports any exception through rhythmVideoAd when set.
 */
package com.brameno.ad.sdk.view;

final class ExpandViewTask implements Runnable {
    final String url;
    final RhythmVideoAdInternal outer;

    ExpandViewTask(final RhythmVideoAdInternal outer, final String url) {
        this.outer = outer;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            this.outer.expandView(this.url);
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
