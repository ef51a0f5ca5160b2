/*
 * Tests a video ad played fullscreen in BrameNoAdActivity. startFullscreen sets the fullscreen
 * parameter, loads the ad and checks that startAd asks for that activity with activityType 1. It
 * then builds the activity from the intent and sends onAdStarted and a remaining time so that
 * AdStarted arrives. Tests then drive the activity's lifecycle and back key and check events and
 * the scripts sent to the ad.
 */
package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** A fullscreen ad plays in BrameNoAdActivity, which the back key and the ad's end close. */
public class FullscreenTest extends AdTestSupport {

    /**
     * Built from the intent startAd issued; tests pause, resume and destroy the activity through
     * this controller.
     */
    private ActivityController<BrameNoAdActivity> fullscreen;
    private RhythmVideoAdInternal internal;
    private List<String> adScripts;

    private void startFullscreen() {
        ad.rhythmAdParameters.getAppHashMap().put("fullscreen", "true");
        loadAdLoaded();
        internal = ad.rhythmVideoAdInternal;
        adScripts = RecordingWebView.scriptsOf(adWebView());
        ad.startAd();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrameNoAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("activityType", 0));
        fullscreen = Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup();
        idle();
        bridge("vpaid://onAdStarted");
        internal.new WebAppInterface(activity).getAdRemainingTime("9");
        waitForEvent(RhythmEvent.AdStarted);
    }

    @Test
    public void theBackKeySkipsTheAdAndTheEndClosesTheActivity() {
        startFullscreen();
        assertEquals(fullscreen.get(), ad.fullscreenActivity);
        assertEquals(fullscreen.get().findViewById(android.R.id.content), internal.getParent());
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.startAd();"));

        // Back reports DeviceBackButtonPressed, skips the ad and finishes the activity, but
        // AdStopped is not expected yet.
        fullscreen.get().onBackPressed();
        waitFor("the activity to finish", () -> fullscreen.get().isFinishing());
        assertTrue(events.contains(RhythmEvent.DeviceBackButtonPressed));
        assertTrue(events.contains(RhythmEvent.AdSkipped));
        assertFalse(events.contains(RhythmEvent.AdStopped));
        // AdStopped follows only once the finished activity is destroyed, and the ad is then no
        // longer in process.
        fullscreen.pause().stop().destroy();
        waitForEvent(RhythmEvent.AdStopped);
        assertFalse(ad.rhythmAdParameters.isAdInProcess);
    }

    @Test
    public void theBackKeyDoesNothingWhenTheConfigForbidsIt() throws Exception {
        // With allowDeviceBackButtonPress false, back is ignored. The 700 ms settle gives a finish
        // or skip time to show up.
        setConfig("master.json", "allowDeviceBackButtonPress", "false");
        startFullscreen();
        fullscreen.get().onBackPressed();
        settle(700);
        assertFalse(fullscreen.get().isFinishing());
        assertFalse(events.contains(RhythmEvent.AdSkipped));
    }

    @Test
    public void theActivitysPauseAndResumeFollowTheAd() {
        startFullscreen();
        // Pausing the activity pauses the ad; resuming it sends resumeAd to the page.
        fullscreen.pause();
        waitForEvent(RhythmEvent.AdPaused);
        fullscreen.resume();
        idle();
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.resumeAd();"));
    }
}
