package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** The SDK's own event tracking from the config's entries, and exception reports. */
public class TrackingTest extends AdTestSupport {

    private void addTracking(JSONObject entry) throws Exception {
        JSONObject master = new JSONObject(new String(Files.readAllBytes(new File(folder, "master.json").toPath()), StandardCharsets.UTF_8));
        setConfig("master.json", "masterTracking", master.getJSONArray("masterTracking").put(entry.put("type", entry.optString("type", "image"))));
    }

    private static JSONObject entry(String name, String event, String interval, String url) throws Exception {
        return new JSONObject().put("name", name).put("event", new JSONArray().put(event)).put("timeIntervalSec", interval).put("url", url);
    }

    @Test
    public void theAdsEventsFireTheEntriesThatListThem() throws Exception {
        addTracking(entry("media", "MediaFile", "always", "{base}/track/media?[vpaidEventParameters]&m=[mediationName]"));
        loadAdLoaded();
        waitForRequest("/track");
        StubServer.Request loaded = server.requests("/track").get(0);
        assertEquals("event=AdLoaded&adDuration=15&mediation=stubads&app=demo", loaded.query);
        assertEquals("demo", loaded.headers.get("x-tracker"));

        ad.startAd();
        bridge("vpaid://onAdStarted");
        waitForRequest("/track/view");
        waitForRequest("/apptrack");
        assertEquals("event=AdStarted&app=demo", server.requests("/apptrack").get(0).query);

        bridge("vpaid://onAdMediaFile?mediaUrl=" + Util.urlEncode(server.base() + "/video.mp4"));
        waitForRequest("/track/media");
        assertEquals("event=MediaFile&MediaFile=" + Util.urlEncode(server.base() + "/video.mp4") + "&m=stubads", server.requests("/track/media").get(0).query);
    }

    @Test
    public void aPostEntrySendsItsDataAsTheBody() throws Exception {
        addTracking(entry("posted", "AdLoaded", "always", "{base}/post").put("post", "true").put("post_data", "event=[eventName]&app=[appId]"));
        loadAdLoaded();
        waitForRequest("/post");
        assertEquals("POST", server.requests("/post").get(0).method);
        assertEquals("event=AdLoaded&app=demo", server.requests("/post").get(0).body);
    }

    /** The delegate page and its queue are shared by the whole process: each test starts without them. */
    private static void noDelegatePage() {
        RhythmEventTracking.trackingWebView = null;
        RhythmEventTracking.iframeDelegateWebViewAvailable = false;
        RhythmEventTracking.iFrameUrls.clear();
    }

    @Test
    public void iframeEntriesAreHandedToTheDelegatePageOnceEach() throws Exception {
        noDelegatePage();
        addTracking(entry("frame", "AdLoaded", "always", "{base}/frame").put("type", "iframe"));
        addTracking(entry("AdLoaded", "AdLoaded", "always", "{base}/frame").put("type", "iframe"));
        loadAdLoaded();
        waitFor("the delegate page", () -> RhythmEventTracking.trackingWebView != null);
        assertEquals(server.base() + "/iframe.html", shadowOf(RhythmEventTracking.trackingWebView).getLastLoadedUrl());
        ad.fireTracking("AdLoaded");
        settle(300);
        finishPage(RhythmEventTracking.trackingWebView, server.base() + "/iframe.html");
        assertEquals(4, RecordingWebView.scriptsOf(RhythmEventTracking.trackingWebView).size());
        String script = RecordingWebView.scriptsOf(RhythmEventTracking.trackingWebView).get(0);
        assertTrue(script, script.startsWith("javascript:net.rnmd.startEventTracker('http\\u003a\\u002f\\u002f127\\u002e0\\u002e0\\u002e1"));
        assertTrue(script, script.endsWith("\\u002fframe')"));
        assertTrue(server.requests("/frame").isEmpty());
    }

    @Test
    public void entriesAfterAnIframeEntryGetTheirEventsMacros() throws Exception {
        noDelegatePage();
        addTracking(entry("frame", "AdLoaded", "always", "{base}/frame").put("type", "iframe"));
        addTracking(entry("after", "AdLoaded", "always", "{base}/after?ev=[eventName]&med=[mediationName]"));
        loadAdLoaded();
        waitForRequest("/after");
        assertEquals("ev=AdLoaded&med=stubads", server.requests("/after").get(0).query);
    }

    @Test
    public void headerMacrosAreReplacedForEachRequest() throws Exception {
        addTracking(entry("headed", "One", "always", "{base}/headed").put("event", new JSONArray().put("One").put("Two"))
                .put("headers", new JSONObject().put("X-App-Ev", "[appId]/[eventName]")));
        loadAdLoaded();
        ad.trackVpaidEvent("One", null);
        waitForRequest("/headed");
        ad.trackVpaidEvent("Two", null);
        waitFor("the second request", () -> server.requests("/headed").size() == 2);
        assertEquals("demo/Two", server.requests("/headed").get(1).headers.get("x-app-ev"));
    }

    @Test
    public void timeIntervalsLimitHowOftenAnEntryFires() throws Exception {
        addTracking(entry("once", "Rated", "never", "{base}/rate/never"));
        addTracking(entry("every", "Rated", "always", "{base}/rate/always"));
        addTracking(entry("half", "Rated", "30", "{base}/rate/30"));
        loadAdLoaded();
        ad.fireTracking("Rated");
        ad.fireTracking("Rated");
        waitFor("the first two rounds", () -> server.requests("/rate/always").size() == 2
                && server.requests("/rate/never").size() == 1 && server.requests("/rate/30").size() == 1);

        JSONObject times = new JSONObject(Util.readFromSharedPref(activity, "trackingTimeInterval"));
        assertEquals("never", times.getString("once"));
        times.put("half", String.valueOf(System.currentTimeMillis() - 1.0));
        Util.writeToSharedPref(activity, "trackingTimeInterval", times.toString());
        ad.fireTracking("Rated");
        waitFor("the third round", () -> server.requests("/rate/always").size() == 3 && server.requests("/rate/30").size() == 2);
        settle(200);
        assertEquals(1, server.requests("/rate/never").size());
        assertEquals(2, server.requests("/rate/30").size());
    }

    private void startWithBadSkipPosition() throws Exception {
        setConfig("master.json", "skipButtonPosition", "not json");
        loadAdLoaded();
        ad.startAd();
        bridge("vpaid://onAdStarted");
        settle(300);
    }

    @Test
    public void aReportedExceptionIsSentCutToTheSizeLimitWhenEnabled() throws Exception {
        setConfig("master.json", "exReportEnabled", "true");
        startWithBadSkipPosition();
        waitForRequest("/exreport");
        String query = server.requests("/exreport").get(0).query;
        String text = URLDecoder.decode(query.substring("exception=".length()), "UTF-8");
        assertTrue(text, text.startsWith(" org.json.JSONException"));
        assertEquals(120, text.length());
    }

    @Test
    public void noReportIsSentWhenDisabled() throws Exception {
        startWithBadSkipPosition();
        settle(300);
        assertTrue(server.requests("/exreport").isEmpty());
    }
}
