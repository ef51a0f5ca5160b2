/*
 * Tests a video ad played in place. start loads the ad, starts it, answers onAdStarted and waits
 * for AdStarted. Tests then feed bridge calls and page answers and check events, VAST tracker
 * requests, the skip and timer views' size, margins and visibility, and the scripts sent to the
 * ad. The ending test calls start again on the same ad after each end, with events cleared in
 * between. Timeout tests shrink one config value and read the errorCode of the AdError that
 * follows.
 */
package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.util.Util;

import org.junit.Test;

/** Playing a video ad in place: skip button, countdown, trackers, its ends and timeouts. */
public class VideoAdTest extends AdTestSupport {

    private RhythmVideoAdInternal internal;
    /**
     * Reassigned on each start, so script checks after a restart read the current ad's web view.
     */
    private android.webkit.WebView adView;

    private void start() {
        loadAdLoaded();
        internal = ad.rhythmVideoAdInternal;
        adView = adWebView();
        ad.startAd();
        // Runs the work posted by startAd before the page reports onAdStarted.
        idle();
        bridge("vpaid://onAdStarted");
        waitForEvent(RhythmEvent.AdStarted);
    }

    @Test
    public void aVideoAdPlaysInPlaceAndFiresItsTrackers() {
        start();
        assertTrue(scripts().contains("javascript:net.rnmd.vpaid.startAd();"));
        // AdImpression is the event recorded right before AdStarted.
        assertEquals(RhythmEvent.AdImpression, events.get(events.indexOf(RhythmEvent.AdStarted) - 1));
        waitForRequest("/vast/impression");
        waitForRequest("/vast/creativeView");
        assertEquals("demo", server.requests("/vast/impression").get(0).headers.get("x-vast-client"));
        assertEquals(internal.buttonTopBar, internal.skipBar.getParent());
        assertEquals(internal.buttonTopBar, internal.timerBar.getParent());
        // Each VPAID callback maps to the VAST tracker with the matching name, for example
        // onAdVideoMidpoint to /vast/midpoint. Each request is awaited before the next callback.
        String[][] steps = {{"onAdVideoStart", "start"}, {"onAdVideoFirstQuartile", "firstQuartile"}, {"onAdVideoMidpoint", "midpoint"},
                {"onAdVideoThirdQuartile", "thirdQuartile"}, {"onAdVideoComplete", "complete"}};
        for (String[] step : steps) {
            bridge("vpaid://" + step[0]);
            waitForRequest("/vast/" + step[1]);
        }
        assertTrue(events.containsAll(java.util.Arrays.asList(RhythmEvent.AdVideoStart, RhythmEvent.AdVideoFirstQuartile,
                RhythmEvent.AdVideoMidpoint, RhythmEvent.AdVideoThirdQuartile, RhythmEvent.AdVideoComplete)));
    }

    @Test
    public void theSkipButtonAndCountdownAreSizedPlacedAndDriven() throws Exception {
        // A duration of 00:00:15.500 is kept as 15500 ms, while createTimer later receives the
        // whole seconds, 15.
        edit("inline.xml", "00:00:15<", "00:00:15.500<");
        start();
        assertEquals(15500, internal.videoSession.duration);
        assertEquals(Util.convertDpToPixels(80, activity), internal.rhythmSkipView.width);
        assertEquals(Util.convertDpToPixels(40, activity), internal.rhythmSkipView.height);
        assertEquals(server.base() + "/skip.html", shadowOf(internal.rhythmSkipView.webview).getLastLoadedUrl());
        LinearLayout.LayoutParams skip = (LinearLayout.LayoutParams) internal.rhythmSkipView.webviewLinearLayout.getLayoutParams();
        assertEquals(10, skip.rightMargin);
        // Two percent of the ad height minus half the skip view's height, truncated. For example,
        // 500 px and an 80 px skip view give (500 - 40) * 0.02 = 9.2, so the margin is 9.
        assertEquals((int) ((internal.getHeight() - internal.rhythmSkipView.height / 2) * 0.02), skip.topMargin);
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) internal.skipBar.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
        LinearLayout.LayoutParams timer = (LinearLayout.LayoutParams) internal.rhythmTimerView.webviewLinearLayout.getLayoutParams();
        assertEquals(5, timer.bottomMargin);
        // Five percent of the width left beside the timer, truncated. For example, 1000 px and a
        // 200 px timer give 800 * 0.05 = 40.
        assertEquals((int) ((internal.getWidth() - internal.rhythmTimerView.width) * 0.05), timer.leftMargin);

        RhythmTimerView timerView = internal.rhythmTimerView;
        // The timer page must finish loading before createTimer is sent to it; the page's
        // createTimer answer then comes back through its JS interface.
        finishPage(timerView.webView, server.base() + "/timer.html");
        assertTrue(RecordingWebView.scriptsOf(timerView.webView).contains("javascript:net.rnmd.createTimer(15, true)"));
        ((RhythmTimerView.WebTimerInterface) shadowOf(timerView.webView).getJavascriptInterface("rnmdBridgeCalls")).onBridgeCalls("timer://createTimer?return=true");
        // A duration change reaches the timer as a new remaining time written as a double, 20.0.
        bridge("vpaid://onAdDurationChange?duration=20");
        assertTrue(RecordingWebView.scriptsOf(timerView.webView).contains("javascript:net.rnmd.updateRemainingTime(20.0)"));

        RhythmVideoAdInternal.WebAppInterface page = internal.new WebAppInterface(activity);
        // Remaining times are passed to the timer unchanged. The skip button is still hidden at 12
        // s left and shown at 9.
        page.getAdRemainingTime("12");
        idle();
        assertEquals(View.GONE, internal.skipBar.getVisibility());
        assertTrue(RecordingWebView.scriptsOf(timerView.webView).contains("javascript:net.rnmd.updateRemainingTime(12)"));
        page.getAdRemainingTime("9");
        idle();
        assertEquals(View.VISIBLE, internal.skipBar.getVisibility());
    }

    @Test
    public void skippableStateChangesAndAnswersReachTheSkipButtonAndTheListener() {
        start();
        RhythmVideoAdInternal.WebAppInterface page = internal.new WebAppInterface(activity);
        // Remaining time 9 first makes the skip button visible, so skippable=false has something
        // to hide.
        page.getAdRemainingTime("9");
        idle();
        bridge("vpaid://onAdSkippableStateChange?skippable=false");
        assertEquals(View.GONE, internal.skipBar.getVisibility());
        waitForEvent(RhythmEvent.AdSkippableStateChange);
        // This only asks the page. The answer comes through WebAppInterface.getAdSkippableState as
        // AdSkippableStateReturn with a skippable parameter, and true shows the button again.
        ad.getAdSkippableState();
        idle();
        assertEquals("javascript:net.rnmd.vpaid.getAdSkippableState();", scripts().get(scripts().size() - 1));
        page.getAdSkippableState("true");
        waitForEvent(RhythmEvent.AdSkippableStateReturn);
        assertEquals("true", paramsOf(RhythmEvent.AdSkippableStateReturn).get("skippable"));
        assertEquals(View.VISIBLE, internal.skipBar.getVisibility());
    }

    @Test
    public void theAdEndsOnStoppedErrorSkipAndStopAdAndANewLoadWorksAfterEach() {
        start();
        bridge("vpaid://onAdStopped");
        waitForEvent(RhythmEvent.AdStopped);
        assertFalse(ad.rhythmAdParameters.isAdInProcess);

        // Clearing events lets each wait see only this round's events. Each round also shows the
        // same ad loads and starts again after that kind of end.
        clearEvents();
        start();
        bridge("vpaid://onAdError?errorCode=MEDIA_ERROR");
        waitForEvent(RhythmEvent.AdError);
        assertEquals("MEDIA_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
        waitForRequest("/vast/error");

        clearEvents();
        start();
        ((RhythmSkipView.WebSkipInterface) shadowOf(internal.rhythmSkipView.webview).getJavascriptInterface("rnmdBridgeCalls")).onBridgeCalls("skip://clickSkip?skipped=true");
        // The skip click from the skip view fires AdSkipped before AdStopped, sends skipAd to the
        // ad and requests the skip tracker.
        waitForEvent(RhythmEvent.AdStopped);
        assertTrue(events.indexOf(RhythmEvent.AdSkipped) < events.indexOf(RhythmEvent.AdStopped));
        assertTrue(RecordingWebView.scriptsOf(adView).contains("javascript:net.rnmd.vpaid.skipAd();"));
        waitForRequest("/vast/skip");

        clearEvents();
        start();
        ad.stopAd();
        waitForEvent(RhythmEvent.AdStopped);
        assertTrue(RecordingWebView.scriptsOf(adView).contains("javascript:net.rnmd.vpaid.stopAd();"));
    }

    /**
     * Sets the timeout to 0.3 s. For the template timeout the page is left unfinished; for the
     * others it is finished, so the wait falls on the later step.
     */
    private String timeoutError(String key) throws Exception {
        setConfig("master.json", key, "0.3");
        loadTemplate();
        if (!key.equals("vpaidTimeoutSeconds")) {
            finishPage(adWebView(), server.base() + "/template.html");
        }
        waitForEvent(RhythmEvent.AdError);
        return paramsOf(RhythmEvent.AdError).get("errorCode");
    }

    @Test
    public void theTemplateNotFinishingInTimeIsATimeout() throws Exception {
        assertEquals("VPAID_TEMPLATE_TIMEOUT_ERROR", timeoutError("vpaidTimeoutSeconds"));
    }

    @Test
    public void noAdLoadedInTimeIsATimeout() throws Exception {
        assertEquals("AD_LOADED_TIMEOUT_ERROR", timeoutError("adLoadedTimeoutSeconds"));
    }

    @Test
    public void noStartInTimeIsATimeout() throws Exception {
        // With no onAdStarted from the page, startAd ends in START_AD_TIMEOUT_ERROR after 0.3 s.
        setConfig("master.json", "startAdTimeoutSeconds", "0.3");
        loadAdLoaded();
        ad.startAd();
        waitForEvent(RhythmEvent.AdError);
        assertEquals("START_AD_TIMEOUT_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
    }

    @Test
    public void aLoadErrorOnTheTemplateIsReported() {
        loadTemplate();
        // A load error reported for the template URL gives VPAID_TEMPLATE_LOAD_ERROR and leaves
        // the ad no longer in process.
        shadowOf(adWebView()).getWebViewClient().onReceivedError(adWebView(), -2, "unreachable", server.base() + "/template.html");
        waitForEvent(RhythmEvent.AdError);
        assertEquals("VPAID_TEMPLATE_LOAD_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
        assertFalse(ad.rhythmAdParameters.isAdInProcess);
    }
}
