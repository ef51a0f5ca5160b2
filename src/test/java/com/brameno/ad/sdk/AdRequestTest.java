package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brameno.ad.sdk.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/** Ad requests: mediations asked in turn, VAST read into the ad's session. */
public class AdRequestTest extends AdTestSupport {

    /**
     * A VAST document with no Ad, which the SDK answers by asking the next mediation, or with
     * NO_AD when none is left.
     */
    private static final String NO_AD = "<VAST version=\"2.0\"></VAST>";

    /**
     * Replaces the master config's video mediations, one per file in the given order. Each sends
     * X-Ad-Client with [appId] filled in, which is "demo".
     */
    private void mediations(String... files) throws Exception {
        JSONArray video = new JSONArray();
        for (String file : files) {
            video.put(new JSONObject().put("name", file).put("url", "{base}/" + file).put("headers", new JSONObject().put("X-Ad-Client", "[appId]")));
        }
        setConfig("master.json", "adMediation", new JSONObject().put("video", video));
    }

    /**
     * Returns the errorCode of the latest AdError. Tests loading more than once clear events
     * first, so this doesn't return on an earlier error.
     */
    private String loadError() {
        ad.loadAd();
        waitForEvent(RhythmEvent.AdError);
        return paramsOf(RhythmEvent.AdError).get("errorCode");
    }

    @Test
    public void mediationZeroGivesTheSessionThatTheTemplateGets() throws Exception {
        loadTemplate();
        StubServer.Request request = server.requests("/inline.xml").get(0);
        // The exact query the SDK builds. Parameter order is checked too.
        assertEquals("bundleId=org.robolectric.default&osVersion=15&sdkVersion=6.3&androidId=emulator&idType=3&mediation=stubads", request.query);
        assertEquals("demo", request.headers.get("x-ad-client"));
        finishPage(adWebView(), server.base() + "/template.html");
        // loadCreative is the last script sent after the template page finished.
        String loadCreative = scripts().get(scripts().size() - 1);
        assertTrue(loadCreative, loadCreative.startsWith("javascript:net.rnmd.loadCreative({"));
        // The media JSON runs from after "loadCreative(" up to the first ", '", where the vpaid.js
        // url argument begins.
        JSONObject media = new JSONObject(loadCreative.substring("javascript:net.rnmd.loadCreative(".length(), loadCreative.indexOf(", '")));
        assertEquals(server.base() + "/video.mp4", media.getJSONArray("mediaFiles").getJSONObject(0).getString("url"));
        assertEquals("video/mp4", media.getJSONArray("mediaFiles").getJSONObject(0).getString("type"));
        assertEquals("{\"creative\":\"stub\"}", media.getString("adParameters"));
        assertTrue(loadCreative, loadCreative.contains("'" + server.base() + "/vpaid.js', net.rnmd.VPAIDLoader, true, {"));
    }

    @Test
    public void theLastKnownLocationIsSentWhenPermitted() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        loadTemplate();
        // The coordinates appear unchanged, between idType and mediation.
        assertTrue(server.requests("/inline.xml").get(0).query.contains("&idType=3&lat=48.5&lon=2.25&mediation="));
    }

    @Test
    public void withoutPermissionNoLocationIsSent() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        loadTemplate();
        // Without ACCESS_FINE_LOCATION, even a known location is not sent.
        assertFalse(server.requests("/inline.xml").get(0).query.contains("lat="));
    }

    @Test
    public void aWrapperIsFollowedAndBothLevelsTrackersFire() throws Exception {
        mediations("wrapper.xml");
        loadAdLoaded();
        // A single inline request shows the wrapper's target was fetched once.
        assertEquals(1, server.requests("/inline.xml").size());
        ad.startAd();
        bridge("vpaid://onAdStarted");
        bridge("vpaid://onAdVideoStart");
        // Impression and start fire at both levels, the wrapper's own and the inline's.
        waitForRequest("/vast/wrapper/impression");
        waitForRequest("/vast/impression");
        waitForRequest("/vast/wrapper/start");
        waitForRequest("/vast/start");
    }

    @Test
    public void aWrapperPastWrapperLevelsIsNotFollowed() throws Exception {
        mediations("wrapper.xml");
        setConfig("master.json", "wrapperLevels", "1");
        // The wrapper now points at itself. With wrapperLevels 1, the first fetch and one follow
        // give two wrapper requests, and then NO_AD.
        edit("wrapper.xml", "{base}/inline.xml", "{base}/wrapper.xml");
        assertEquals("NO_AD", loadError());
        assertEquals(2, server.requests("/wrapper.xml").size());
        assertEquals(0, server.requests("/inline.xml").size());
    }

    @Test
    public void noAdAsksTheNextMediationAndNoneLeftIsNoAd() throws Exception {
        serve("noad.xml", NO_AD);
        mediations("noad.xml", "inline.xml");
        loadTemplate();
        assertEquals(1, server.requests("/noad.xml").size());
        assertEquals(1, server.requests("/inline.xml").size());
        // Clears the first ad so the second load is not refused with AD_ALREADY_EXISTS.
        ad.rhythmVideoAdInternal.destroyWebView();
        ad.rhythmVideoAdInternal = null;
        ad.cancelAd();

        mediations("noad.xml");
        assertEquals("NO_AD", loadError());
    }

    @Test
    public void aMediationWithoutHeadersFollowsItsWrapperWithTheDefaultHeaders() throws Exception {
        setConfig("master.json", "adMediation", new JSONObject().put("video", new JSONArray()
                .put(new JSONObject().put("name", "alpha").put("url", "{base}/wrapper.xml"))));
        loadTemplate();
        // With no headers configured, the followed request still carries the SDK's user agent.
        assertEquals(Util.userAgent, server.requests("/inline.xml").get(0).headers.get("user-agent"));
    }

    @Test
    public void aLoadEndingWithoutAnAdPutsTheBypassedProxyBack() throws Exception {
        serve("noad.xml", NO_AD);
        mediations("noad.xml", "noad.xml");
        setConfig("master.json", "bypassProxy", "true");
        System.setProperty("http.proxyHost", "proxy.invalid");
        try {
            assertEquals("NO_AD", loadError());
            // NO_AD from both mediations still restores the proxy host that bypassProxy removed.
            assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        } finally {
            // System properties are JVM-wide, so leaving them set would leak into later tests.
            System.clearProperty("http.proxyHost");
        }
    }

    @Test
    public void serverErrorsAndUnreadableXmlAreReported() throws Exception {
        server.setStatus("/down.xml", 500);
        mediations("down.xml");
        assertEquals("AD_SERVER_ERROR", loadError());

        serve("broken.xml", "<VAST><Ad><InLine></VAST>");
        mediations("broken.xml");
        clearEvents();
        assertEquals("AD_PARSING_SAX_EXCEPTION_ERROR", loadError());

        // A file: url in the wrapper gives AD_SERVER_ERROR, not a parse error.
        edit("wrapper.xml", "{base}/inline.xml", "file:///inline.xml");
        mediations("wrapper.xml");
        clearEvents();
        assertEquals("AD_SERVER_ERROR", loadError());

        mediations("down.xml", "inline.xml");
        loadTemplate();
        // The total of two is one request from the first case and one here, after which inline.xml
        // serves the ad.
        assertEquals(2, server.requests("/down.xml").size());
    }

    @Test
    public void aSecondLoadWhileOneIsInProcessIsRefused() {
        loadAdLoaded();
        ad.loadAd();
        waitForEvent(RhythmEvent.AdError);
        assertEquals("AD_ALREADY_EXISTS", paramsOf(RhythmEvent.AdError).get("errorCode"));
        // One master.json fetch shows the second load was refused before any config request.
        assertEquals(1, server.requests("/master.json").size());
    }

    @Test
    public void aCancelledRequestGivesNoAdLoadedAndANewLoadWorks() {
        ad.loadAd();
        ad.cancelAd();
        // Waiting for the inline request lets the cancelled load run on. settle(300) then lets its
        // threads finish.
        waitForRequest("/inline.xml");
        settle(300);
        assertNull(ad.rhythmVideoAdInternal);
        assertFalse(ad.rhythmAdParameters.isAdInProcess);
        loadAdLoaded();
    }
}
