/*
 * Runnable that prepares the VPAID web view on the outer ad and starts loading the VPAID template.
 * It sets the view's clients, scrolling, user agent and JavaScript, storage and autoplay settings.
 * It lets a non-blank custom VPAID URL replace the template. Once loading starts, it arms the
 * timeout timer from the "vpaidTimeoutSeconds" setting and saves the activity orientation. All
 * setup is skipped if createWebView leaves no web view.
 */
package com.brameno.ad.sdk.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

/**
 * Sets up the VPAID web view and loads the VPAID template
 */
public final class VpaidWebViewSetupTask implements Runnable {
    final RhythmVideoAdInternal outer;

    public VpaidWebViewSetupTask(final RhythmVideoAdInternal outer) {
        this.outer = outer;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public final void run() {
        try {
            this.outer.createWebView();

            if (null != this.outer.rhythmVpaidAdView) {
                // Marks the coming page load as the first one for the outer ad's web view client.
                this.outer.loadingFirstTime = true;
                this.outer.rhythmVpaidAdView.setVisibility(View.VISIBLE);

                // History and cache are cleared before the clients are set, so the template loads
                // fresh rather than from an earlier ad's cache.
                this.outer.rhythmVpaidAdView.clearHistory();
                this.outer.rhythmVpaidAdView.clearCache(true);
                this.outer.rhythmVpaidAdView.setWebViewClient(this.outer.new AppWebViewClient());
                // The chrome client receives this task so it can reach the outer ad's template URL
                // and web view.
                this.outer.rhythmVpaidAdView.setWebChromeClient(new VpaidChromeClient(this));
                this.outer.rhythmVpaidAdView.setHorizontalScrollBarEnabled(false);
                this.outer.rhythmVpaidAdView.setVerticalScrollBarEnabled(false);
                this.outer.rhythmVpaidAdView.getSettings().setNeedInitialFocus(false);

                // The user agent and JavaScript settings are set before loadUrl below, so the
                // template page runs with them.
                this.outer.rhythmVpaidAdView.getSettings().setUserAgentString(this.outer.userAgent);
                this.outer.rhythmVpaidAdView.getSettings().setJavaScriptEnabled(true);
                this.outer.rhythmVpaidAdView.getSettings().setDomStorageEnabled(true);
                this.outer.rhythmVpaidAdView.getSettings().setLoadWithOverviewMode(true);

                Util.enableChromeDebugging();

                // setMediaPlaybackRequiresUserGesture exists from API 17; turning it off lets the
                // template start video without a tap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.outer.rhythmVpaidAdView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }

                // A custom URL wins only when it is non-blank after trimming; it is then stored
                // untrimmed as the template.
                if (null != RhythmAdParameters.getValidString(this.outer.rhythmAdParameters.customVpaidUrl)
                        && RhythmAdParameters.getValidString(this.outer.rhythmAdParameters.customVpaidUrl).trim().length() > 0) {
                    this.outer.vpaidTemplate = RhythmAdParameters.getValidString(this.outer.rhythmAdParameters.customVpaidUrl);
                }

                RLog.d("=================loading vpaid template ==" + this.outer.vpaidTemplate);
                // loading template url
                if (!Util.isNull(this.outer.vpaidTemplate)) {
                    this.outer.rhythmVpaidAdView.loadUrl(this.outer.vpaidTemplate);
                    // timeOut is set before the timer starts; the ad-started task clears it and
                    // dismisses the timer.
                    this.outer.timeOut = true;
                    // The timeout comes from "vpaidTimeoutSeconds" as a decimal string. A missing
                    // or non-numeric value throws here after loadUrl has already run, so the
                    // timeout setup and orientation save are skipped and the exception is
                    // reported.
                    this.outer.startErrorTimer(Double.parseDouble(this.outer.uiHashMap.get("vpaidTimeoutSeconds")), NoAdReason.VPAID_TEMPLATE_TIMEOUT_ERROR.toString());
                    this.outer.setTimeoutValues();
                    this.outer.saveActivityOrientationBeforeAdOnscreen();
                }
            }
        } catch (final Exception e) {
            if (null != this.outer.rhythmVideoAd) {
                this.outer.rhythmVideoAd.reportException(e, Thread.currentThread());
            }
        }
    }
}
