package com.brameno.ad.sdk.view;

/**
 * Listener interface used to intercept interactions from landing page.
 *
 */
public interface RhythmLandingPageViewListener {

    /**
     * Respond to dismiss landing page.
     *
     * @param animate
     */
    public void didDismissLandingPageView(boolean animate);
}
