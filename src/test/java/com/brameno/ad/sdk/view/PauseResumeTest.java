/*
 * Tests an in-place video ad while it plays. play loads and starts the ad, takes its script list
 * and waits for AdStarted. Tests then call pause, resume or heartbeat, or shrink a config timeout,
 * and check events, the scripts sent to the ad, tracker requests and the Close toolbar. Timeouts
 * are set to fractions of a second so the waits stay short.
 */
package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

/** Pausing and resuming a playing ad, the Close toolbar when the ad stops answering, and the volume. */
public class PauseResumeTest extends AdTestSupport {

    private RhythmVideoAdInternal internal;
    /**
     * Keeps filling with scripts run in the ad's web view after it is taken, and can be cleared to
     * watch for new ones.
     */
    private List<String> adScripts;

    private void play() {
        loadAdLoaded();
        internal = ad.rhythmVideoAdInternal;
        adScripts = RecordingWebView.scriptsOf(adWebView());
        ad.startAd();
        bridge("vpaid://onAdStarted");
        waitForEvent(RhythmEvent.AdStarted);
    }

    @Test
    public void pauseAndResumeGoThroughTheAdWithTheirTrackers() {
        play();
        ad.pauseAd();
        waitForEvent(RhythmEvent.AdPaused);
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.pauseAd();"));
        waitForRequest("/vast/pause");

        ad.resumeAd();
        idle();
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.resumeAd();"));
        // Resuming alone is not enough: only the page's onAdPlaying brings AdPlaying, the resume
        // tracker and the playing state.
        bridge("vpaid://onAdPlaying");
        waitForEvent(RhythmEvent.AdPlaying);
        waitForRequest("/vast/resume");
        assertEquals(RhythmVideoAdInternal.State.playing, internal.currentState);

        ad.pauseAd();
        // A second pause after a resume fires AdPaused again, so the count reaches 2.
        waitFor("a second AdPaused", () -> Collections.frequency(events, RhythmEvent.AdPaused) == 2);
    }

    @Test
    public void resumedAfterTheResumeTimeoutTheAdStops() throws Exception {
        // A resume timeout of 0 makes any resume too late. The ad is stopped with stopAd and
        // resumeAd is never sent.
        setConfig("master.json", "adResumeTimeoutSeconds", "0");
        play();
        ad.pauseAd();
        ad.resumeAd();
        waitForEvent(RhythmEvent.AdStopped);
        assertFalse(adScripts.contains("javascript:net.rnmd.vpaid.resumeAd();"));
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.stopAd();"));
    }

    @Test
    public void anUnansweredHeartbeatShowsTheCloseToolbarWhichEndsTheAd() throws Exception {
        // The SDK sends heartbeat to the page. With no answer within 0.2 s the Close toolbar
        // appears, and clicking its view with id 101 gives AdUserClose, then AdStopped and the
        // close tracker.
        setConfig("master.json", "heartbeatTimeoutSeconds", "0.2");
        play();
        waitFor("the Close toolbar", () -> internal.toolbar.getVisibility() == View.VISIBLE);
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.heartbeat();"));
        internal.findViewById(101).performClick();
        waitForEvent(RhythmEvent.AdStopped);
        assertTrue(events.indexOf(RhythmEvent.AdUserClose) < events.indexOf(RhythmEvent.AdStopped));
        waitForRequest("/vast/close");
    }

    @Test
    public void anAnsweredHeartbeatKeepsTheToolbarHidden() throws Exception {
        setConfig("master.json", "heartbeatTimeoutSeconds", "1");
        play();
        RhythmVideoAdInternal.WebAppInterface page = internal.new WebAppInterface(activity);
        // Answers every 50 ms for about 2.5 s, well past the 1 s timeout, so the toolbar would
        // have shown had answers not reset it.
        for (int i = 0; i < 50; i++) {
            page.heartbeat("true");
            settle(50);
        }
        assertEquals(View.GONE, internal.toolbar.getVisibility());
    }

    @Test
    public void anAdStillNotPlayingAfterAResumeShowsTheCloseToolbar() throws Exception {
        // If the ad has not reported playing within 0.2 s of a resume, the SDK asks for the
        // remaining time and shows the Close toolbar.
        setConfig("master.json", "adPlayingTimeoutSeconds", "0.2");
        play();
        ad.pauseAd();
        ad.resumeAd();
        waitFor("the Close toolbar", () -> internal.toolbar.getVisibility() == View.VISIBLE);
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.getAdRemainingTime();"));
    }

    @Test
    public void aChangeOfTheDeviceVolumeReachesTheAd() {
        loadAdLoaded();
        adScripts = RecordingWebView.scriptsOf(adWebView());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to half its maximum using integer division. If the maximum were
        // 15, the level would be 7 and the expected volume 7/15 = 0.46666667.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        float volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Cleared so that the setAdVolume that is found can only come from the settings change
        // notified next.
        adScripts.clear();
        activity.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        waitFor("the new volume", () -> adScripts.contains("javascript:net.rnmd.vpaid.setAdVolume(" + volume + ")"));
    }
}
