package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadAdTest extends AdTestSupport {

    @Test
    public void loadAdReachesAdLoadedForTheStubServersAd() {
        loadAdLoaded();
        assertEquals(1, server.requests("/master.json").size());
        assertEquals(1, server.requests("/inline.xml").size());
        // The duration comes from the onAdLoaded bridge call in loadAdLoaded.
        assertEquals("15", paramsOf(RhythmEvent.AdLoaded).get("adDuration"));
        // After AdLoaded the ad still counts as in process until it ends.
        assertTrue(ad.rhythmAdParameters.isAdInProcess);
    }
}
