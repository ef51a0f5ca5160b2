package com.brameno.ad.sdk.view;

/**
 * Runnable class for loading a url in the skip view web view. Performing this in the UI thread.
 */
final class SkipUrlLoader implements Runnable {
    final RhythmSkipView skipView;
    final String url;

    /**
     * SkipUrlLoader constructor
     *
     * @param skipView RhythmSkipView
     * @param url url to be loaded
     */
    SkipUrlLoader(RhythmSkipView skipView, String url) {
        this.skipView = skipView;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            // loadUrl must run on the UI thread, so this loader is meant to be posted there.
            skipView.webview.loadUrl(url);
        } catch (Exception ex) {
            // Failures are reported through the ad when one is present and otherwise swallowed.
            if (null != skipView.rhythmVideoAdInternal &&
                null != skipView.rhythmVideoAdInternal.rhythmVideoAd) {
                skipView.rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
            }
        }

    }
}
