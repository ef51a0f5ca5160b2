/*
 * Runnable that starts the skippable-state query for the current ad, answering locally for display
 * ads and asking the VPAID script in the web view for video ads.
 */
package com.brameno.ad.sdk.view;

/**Asks the ad whether it is skippable**/
public final class AdSkippableStateTask implements Runnable {
    final RhythmVideoAdInternal outer;

    public AdSkippableStateTask(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        try {
            if (this.outer.isDisplayAd) {
                // Display ads pass "true" straight to WebAppInterface; video ads inject a call
                // whose reply comes back from the page later.
                this.outer.new WebAppInterface(this.outer.context).getAdSkippableState("true");
            } else {
                this.outer.injectJavaScriptWrapper("net.rnmd.vpaid.getAdSkippableState();");
            }

        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
