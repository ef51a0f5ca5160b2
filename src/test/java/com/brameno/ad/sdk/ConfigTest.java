package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.brameno.ad.sdk.settings.RhythmAdParameters;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

/** The configuration: master and app config fetched, merged and turned into the ad's settings. */
public class ConfigTest extends AdTestSupport {

    private void loadUntil(RhythmEvent event) {
        ad.loadAd();
        waitForEvent(event);
    }

    @Test
    public void masterAndAppConfigGiveTheAdsSettings() {
        loadTemplate();
        RhythmAdParameters parameters = ad.rhythmAdParameters;
        // The app config is requested with appId and bundleId only, in that order.
        assertEquals("appId=demo&bundleId=org.robolectric.default", server.requests("/app.json").get(0).query);
        assertEquals("video", parameters.adType);
        // The value is kept as a double's string form, "10000.0".
        assertEquals("10000.0", parameters.uiHashMap.get("vpaidTimeoutSeconds"));
        assertEquals("true", parameters.uiHashMap.get("countDownTimerVisible"));
        assertEquals("stubads", parameters.getAdMediationUrls().get(0).name);
        assertEquals("demo", parameters.getAdMediationUrls().get(0).headers.get("X-Ad-Client"));
        // Tracking headers are keyed first by event, then by host, here the stub server's
        // 127.0.0.1.
        assertEquals("demo", parameters.vastTrackingHeaders.get("Impression").get("127.0.0.1").vastTrackingHeaders.get("X-Vast-Client"));
        assertEquals("masterTracking", parameters.getTrackingHashMap().get("AdLoaded").get(0).trackingLevel);
        assertEquals("AdLoaded", parameters.getTrackingHashMap().get("AdLoaded").get(0).event);
        // The app's AdStarted tracker comes after the master's, at index 1.
        assertEquals("appTracking", parameters.getTrackingHashMap().get("AdStarted").get(1).trackingLevel);
        assertEquals(server.base() + "/template.html", parameters.vpaidTemplateUrl);
    }

    @Test
    public void appValuesAreCheckedAndMergedAsAddAppSettingsDoes() {
        HashMap<String, String> app = ad.rhythmAdParameters.getAppHashMap();
        // "no" is not a boolean and ends up "false".
        app.put("skipButtonVisible", "no");
        // The app's false for allowDeviceBackButtonPress does not survive the merge. The result is
        // "true".
        app.put("allowDeviceBackButtonPress", "false");
        // A position with "center" is rejected. The result holds a "right" position instead.
        app.put("skipButtonPosition", "{\"center\":\"5px\"}");
        app.put("countDownTimerPosition", "{\"top\":\"7px\"}");
        loadTemplate();
        HashMap<String, String> ui = ad.rhythmAdParameters.uiHashMap;
        assertEquals("false", ui.get("skipButtonVisible"));
        assertEquals("true", ui.get("allowDeviceBackButtonPress"));
        assertTrue(ui.get("skipButtonPosition").contains("\"right\""));
        assertEquals("{\"top\":\"7px\"}", ui.get("countDownTimerPosition"));
    }

    @Test
    public void defaultValuesAndVariablesFillTheConfig() throws Exception {
        setConfig("master.json", "defaultValues", new JSONObject().put("adRequestTimeoutSeconds", "4"));
        // A variable whose [noSuchKey] has no value is dropped whole, while [appId] becomes
        // "demo".
        setConfig("master.json", "variables", new JSONObject().put("geo", new JSONArray().put("&missing=[noSuchKey]").put("&app=[appId]")));
        loadTemplate();
        // 4 seconds from defaultValues, stored as 4000.0 milliseconds.
        assertEquals(4000.0, ad.rhythmAdParameters.adRequestTimeOut, 0);
        assertTrue(server.requests("/inline.xml").get(0).query.contains("&app=demo&mediation=stubads"));
    }

    @Test
    public void nullValuesGiveWayToTheDefaultsAndTheAppsValues() throws Exception {
        // The operator name is null, so the app's "Acme" is what ends up in configKeyValuePairs.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName(null);
        ad.rhythmAdParameters.getAppHashMap().put("carrierName", "Acme");
        // A null app value falls back to defaultValues, giving 4000.0.
        ad.rhythmAdParameters.getAppHashMap().put("adRequestTimeoutSeconds", null);
        setConfig("master.json", "defaultValues", new JSONObject().put("adRequestTimeoutSeconds", "4"));
        loadTemplate();
        assertEquals("Acme", ad.rhythmAdParameters.configKeyValuePairs.get("carrierName"));
        assertEquals(4000.0, ad.rhythmAdParameters.adRequestTimeOut, 0);
    }

    @Test
    public void aMasterConfigWithoutVastTrackingHeadersLoadsTheAd() throws Exception {
        // null removes the key, so the master config has no vastTrackingHeaders at all.
        setConfig("master.json", "vastTrackingHeaders", null);
        loadTemplate();
        assertNull(ad.rhythmAdParameters.vastTrackingHeaders);
    }

    @Test
    public void masterConfigAnswering404IsRetriedOnceWithTheProxyBypassed() {
        server.setStatus("/master.json", 404);
        System.setProperty("http.proxyHost", "proxy.invalid");
        try {
            loadUntil(RhythmEvent.AdError);
            // The 404 and the retry without proxy both fail. That gives two requests and
            // NETWORK_ERROR, and the proxy host is restored.
            assertEquals("NETWORK_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
            assertEquals(2, server.requests("/master.json").size());
            assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));

            // Through the proxy the config answers 404; the retry without it can't connect.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", server.base().substring(server.base().lastIndexOf(':') + 1));
            System.setProperty("http.nonProxyHosts", "");
            // Port 1 refuses connections, so the direct retry cannot connect.
            ad.rhythmAdParameters.masterConfigUrl = "http://127.0.0.1:1/master.json";
            clearEvents();
            loadUntil(RhythmEvent.AdError);
            assertEquals(3, server.requests("/master.json").size());
            // The restore may come after AdError, so the test waits for it.
            waitFor("the proxy put back", () -> "127.0.0.1".equals(System.getProperty("http.proxyHost")));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }

    @Test
    public void appConfigAnswering404LeavesTheMasterConfigAlone() {
        server.setStatus("/app.json", 404);
        loadAdLoaded();
        assertEquals(1, server.requests("/app.json").size());
        // The app config's 404 leaves only the master's single AdStarted tracker.
        assertEquals(1, ad.rhythmAdParameters.getTrackingHashMap().get("AdStarted").size());
    }

    @Test
    public void aMasterConfigThatIsNotVersion10OrNotJsonIsANetworkError() throws Exception {
        // Only configFormatVersion 1.0 is accepted. Any other version fails like non-JSON, before
        // any ad request.
        setConfig("master.json", "configFormatVersion", "2.0");
        loadUntil(RhythmEvent.AdError);
        assertEquals("NETWORK_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
        assertFalse(ad.rhythmAdParameters.isAdInProcess);

        serve("master.json", "<html>not json</html>");
        clearEvents();
        loadUntil(RhythmEvent.AdError);
        assertEquals("NETWORK_ERROR", paramsOf(RhythmEvent.AdError).get("errorCode"));
        assertEquals(0, server.requests("/inline.xml").size());
    }

    @Test
    public void bypassProxyRunsTheAdWithoutTheProxyAndRestoresItAtTheEnd() throws Exception {
        setConfig("master.json", "bypassProxy", "true");
        System.setProperty("http.proxyHost", "proxy.invalid");
        try {
            loadAdLoaded();
            // While the ad is running, the proxy host is cleared.
            assertNull(System.getProperty("http.proxyHost"));
            // The refused second load must leave the proxy cleared.
            ad.loadAd();
            waitForEvent(RhythmEvent.AdError);
            assertNull(System.getProperty("http.proxyHost"));
            ad.startAd();
            idle();
            bridge("vpaid://onAdStopped");
            waitForEvent(RhythmEvent.AdStopped);
            // The proxy is restored only once the ad has stopped.
            assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        } finally {
            System.clearProperty("http.proxyHost");
        }
    }
}
