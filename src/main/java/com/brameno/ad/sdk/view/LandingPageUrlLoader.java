package com.brameno.ad.sdk.view;

import android.content.Intent;

/**
 * Class to perform loading of the landing page in the UI thread.
 */
public final class LandingPageUrlLoader implements Runnable {

    final RhythmLandingPageView landingPageView;
    final Intent intent;

    /**
     * LandingPageUrlLoader constructor.
     *
     * @param landingPageView landing page view
     * @param intent          intent with extras holding the url of the landing page.
     */
    public LandingPageUrlLoader(RhythmLandingPageView landingPageView, Intent intent) {
        this.landingPageView = landingPageView;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Throws if the intent has no "url" extra; it also assumes the landing web view has been
        // built.
        String url = intent.getStringExtra("url");
        landingPageView.rhythmWebView.loadUrl(url.trim());
    }
}
