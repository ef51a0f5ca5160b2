package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A tap then the ad's click-through: the landing page in BrameNoAdActivity, or another app. */
public class ClickThroughTest extends AdTestSupport {

    private List<String> adScripts;

    private void play() {
        loadAdLoaded();
        adScripts = RecordingWebView.scriptsOf(adWebView());
        ad.startAd();
        bridge("vpaid://onAdStarted");
        waitForEvent(RhythmEvent.AdStarted);
    }

    private void tap() {
        adWebView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void aTappedClickThroughOpensTheLandingPageAndLeavingItResumesTheAd() {
        play();
        tap();
        String landing = server.base() + "/landing.html";
        bridge("vpaid://onAdClickThru?playerHandles=true&url=" + landing);
        waitForEvent(RhythmEvent.AdOpenedLandingPage);
        assertTrue(events.contains(RhythmEvent.AdClickThru));
        waitForEvent(RhythmEvent.AdPaused);
        waitForRequest("/vast/click");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("activityType", 0));
        ActivityController<BrameNoAdActivity> controller = Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup();
        RhythmLandingPageView page = (RhythmLandingPageView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(landing, shadowOf(page.rhythmWebView).getLastLoadedUrl());
        assertFalse(page.rhythmWebView.getSettings().supportMultipleWindows());
        shadowOf(page.rhythmWebView).pushEntryToHistory(landing);
        shadowOf(page.rhythmWebView).pushEntryToHistory(server.base() + "/next.html");
        shadowOf(page.rhythmWebView).getWebViewClient().onPageFinished(page.rhythmWebView, server.base() + "/next.html");
        assertTrue(page.leftArrow.isEnabled());
        page.leftArrow.performClick();
        assertEquals(landing, page.rhythmWebView.getUrl());
        page.rightArrow.performClick();
        assertEquals(1, shadowOf(page.rhythmWebView).getGoBackInvocations());
        assertEquals(1, shadowOf(page.rhythmWebView).getGoForwardInvocations());

        page.findViewById(101).performClick();
        assertTrue(controller.get().isFinishing());
        waitForEvent(RhythmEvent.AdClosedLandingPage);
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.resumeAd();"));
    }

    @Test
    public void withoutARecentTapNoLandingPageOpens() throws Exception {
        play();
        bridge("vpaid://onAdClickThru?playerHandles=true&url=" + server.base() + "/landing.html");
        waitForEvent(RhythmEvent.AdClickThru);
        settle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());

        ad.rhythmVideoAdInternal.destroyWebView();
        ad.rhythmVideoAdInternal = null;
        ad.cancelAd();
        setConfig("master.json", "tapExpireTime", "0.05");
        play();
        tap();
        Thread.sleep(100);
        bridge("vpaid://onAdClickThru?playerHandles=true&url=" + server.base() + "/landing.html");
        settle(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(events.contains(RhythmEvent.AdOpenedLandingPage));
    }

    @Test
    public void telMailtoMarketAndSmsGoToOtherApps() {
        play();
        tap();
        bridge("vpaid://onAdClickThru?playerHandles=true&url=tel:5550100");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5550100", dial.getDataString());
        waitForEvent(RhythmEvent.AdOpenedExternalApp);

        bridge("vpaid://onAdClickThru?playerHandles=true&url=mailto:ads@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"ads@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        bridge("vpaid://onAdClickThru?playerHandles=true&url=market://details?id=com.example");
        assertEquals("market://details?id=com.example", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge("vpaid://onAdExtTapToSMS?to=5550100,5550101&message=hello");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("5550100;5550101", sms.getStringExtra("address"));
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }
}
