package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brameno.ad.sdk.AdTestSupport;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.RecordingWebView;
import com.brameno.ad.sdk.RhythmEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Display (MRAID) ads: their data from the page, their own trackers, and the MRAID commands. */
public class DisplayAdTest extends AdTestSupport {

    /**
     * Set by displayLoaded from the ad after the template load; the expand, resize, skip and
     * toolbar checks read its views.
     */
    private RhythmVideoAdInternal internal;
    /**
     * Null until displayLoaded captures it, so the first adWebView calls there still use the base
     * class's lookup.
     */
    private WebView adView;
    /**
     * Taken once, before the template finishes, yet later contains checks see scripts run after
     * that point, so the list keeps filling as the web view runs scripts.
     */
    private List<String> adScripts;

    /** The ad's web view stays the bridge's page while an expand takes it out of the layout. */
    @Override
    protected WebView adWebView() {
        // Falls back to the base lookup only until displayLoaded has stored the view.
        return adView != null ? adView : super.adWebView();
    }

    /**
     * Three trackingEvents entries: open has no bridgeScheme, expand has always false and close
     * has always true. The expand test relies on the last two: across four expands only one expand
     * request is made, while each of the five closes is requested.
     */
    private JSONObject displayData() throws Exception {
        return new JSONObject()
                .put("html", "<html><body>display ad</body></html>")
                .put("loadDisplayHtmlBaseUrl", server.base() + "/display/")
                .put("Impression", new JSONArray().put(server.base() + "/display/impression"))
                .put("trackingEvents", new JSONArray()
                        .put(new JSONObject().put("bridgeAuthority", "open").put("url", new JSONArray().put(server.base() + "/display/open")))
                        .put(new JSONObject().put("bridgeScheme", "mraid").put("bridgeAuthority", "expand").put("always", "false")
                                .put("url", new JSONArray().put(server.base() + "/display/expand")))
                        .put(new JSONObject().put("bridgeScheme", "mraid").put("bridgeAuthority", "close").put("always", "true")
                                .put("url", new JSONArray().put(server.base() + "/display/close"))))
                .put("javascriptOnLoad", "window.loaded = true;")
                .put("javascriptOnDisplay", "window.shown = true;");
    }

    /**
     * The order matters. The script list is taken before finishPage, so the getDisplayAdData call
     * that follows onAdLoaded with adType=display is recorded. The JSON then goes straight into
     * WebAppInterface.getDisplayAdData, and AdLoaded is awaited only after that.
     */
    private void displayLoaded(JSONObject data) {
        ad.rhythmAdParameters.getAppHashMap().put("placement", "banner");
        loadTemplate();
        internal = ad.rhythmVideoAdInternal;
        adView = adWebView();
        adScripts = RecordingWebView.scriptsOf(adView);
        finishPage(adView, server.base() + "/template.html");
        // adType=display is what this setup uses to reach the display path, checked by the
        // getDisplayAdData script on the next line.
        bridge("vpaid://onAdLoaded?adType=display");
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.getDisplayAdData();"));
        internal.new WebAppInterface(activity).getDisplayAdData(data.toString());
        waitForEvent(RhythmEvent.AdLoaded);
    }

    /**
     * idle lets the work posted by startAd run first. The page at the base URL from displayData
     * must then finish loading before AdStarted is expected.
     */
    private void displayStarted() throws Exception {
        displayLoaded(displayData());
        ad.startAd();
        idle();
        finishPage(adView, server.base() + "/display/");
        waitForEvent(RhythmEvent.AdStarted);
    }

    @Test
    public void aDisplayAdLoadsItsHtmlStartsAndFiresItsOwnTrackers() throws Exception {
        displayStarted();
        // Inline html is loaded as data with the data's loadDisplayHtmlBaseUrl as its base, not as
        // a URL.
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(adView).getLastLoadDataWithBaseURL();
        assertEquals(server.base() + "/display/", html.baseUrl);
        assertEquals("<html><body>display ad</body></html>", html.data);
        assertTrue(adScripts.contains("javascript:var brameno = brameno || {}; brameno.sdk = brameno.sdk || {};"));
        assertTrue(adScripts.contains("javascript:brameno.sdk.version = '6.3'"));
        assertTrue(adScripts.contains("javascript:window.loaded = true;"));
        assertTrue(adScripts.contains("javascript:window.shown = true;"));
        // Only the prefix of this setProperties call is matched; its remaining fields are not
        // checked.
        assertTrue(adScripts.stream().anyMatch(s -> s.startsWith("javascript:mraid.internal.setProperties({ready:true,viewable:true,placementType:'inline',state:'default',")));
        assertTrue(adScripts.contains("javascript:mraid.internal.setProperties({viewable: true});"));
        assertTrue(events.containsAll(List.of(RhythmEvent.AdImpression, RhythmEvent.AdVideoStart)));
        waitForRequest("/display/impression");
        waitForRequest("/vast/start");
        // The display data's own Impression URL is used instead of the VAST impression. The VAST
        // start tracker still fires, but /vast/impression gets nothing.
        assertTrue(server.requests("/vast/impression").isEmpty());
    }

    @Test
    public void aDisplayAdGivenAsAUrlLoadsThatUrl() throws Exception {
        // A payload with only a url key and no html makes the ad load that URL, not data with a
        // base URL.
        displayLoaded(new JSONObject().put("url", server.base() + "/display.html"));
        ad.startAd();
        idle();
        assertEquals(server.base() + "/display.html", shadowOf(adView).getLastLoadedUrl());
    }

    @Test
    public void aFullscreenDisplayAdShowsItsCloseButtonAfterTheDelay() throws Exception {
        ad.rhythmAdParameters.getAppHashMap().put("fullscreen", "true");
        displayLoaded(displayData());
        ad.startAd();
        // Under Robolectric, startAd only records the intent, so the fullscreen activity is built
        // from it by hand before the display page finishes.
        ActivityController<BrameNoAdActivity> fullscreen = Robolectric.buildActivity(BrameNoAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        finishPage(adView, server.base() + "/display/");
        waitForEvent(RhythmEvent.AdStarted);
        // The close button, skipBar, starts hidden; advancing the main looper by 1000 ms is enough
        // for it to appear.
        assertEquals(View.GONE, internal.skipBar.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, internal.skipBar.getVisibility());

        // useCustomClose=true hides the SDK's close button, and false shows it again.
        bridge("mraid://useCustomClose?customClose=true");
        assertEquals(View.GONE, internal.skipBar.getVisibility());
        bridge("mraid://useCustomClose?customClose=false");
        assertEquals(View.VISIBLE, internal.skipBar.getVisibility());

        ((RhythmSkipView.WebSkipInterface) shadowOf(internal.rhythmSkipView.webview).getJavascriptInterface("rnmdBridgeCalls")).onBridgeCalls("skip://clickSkip?skipped=true");
        // The skip click through the skip view's JS interface ends a fullscreen display ad as a
        // user close. The activity finishes and the ad is sent viewable: false.
        waitForEvent(RhythmEvent.AdUserClose);
        waitFor("the activity to finish", () -> fullscreen.get().isFinishing());
        assertTrue(adScripts.contains("javascript:mraid.internal.setProperties({viewable: false});"));
    }

    @Test
    public void expandAndCloseMoveTheAdAndBack() throws Exception {
        displayStarted();
        // A plain expand reparents internal under a new view with id 5010. Close puts internal
        // back under ad and removes that view from the activity.
        bridge("mraid://expand");
        waitForEvent(RhythmEvent.AdExpanded);
        assertEquals(5010, ((View) internal.getParent()).getId());
        bridge("mraid://close");
        waitForEvent(RhythmEvent.AdUnExpanded);
        assertEquals(ad, internal.getParent());
        assertNull(activity.findViewById(5010));

        // Sizes are in dp and scaled by density. At density 2, width 100 gives 200 px of layout
        // width, while setProperties still reports the unscaled 100 by 50.
        bridge("mraid://expand?width=100&height=50");
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density), internal.mainWebviewLayout.getLayoutParams().width);
        assertTrue(adScripts.contains(String.format("javascript:mraid.internal.setProperties({state: 'expanded',currentX: 0,currentY:0,currentWidth:%d,currentHeight:%d});", 100, 50)));
        bridge("mraid://close");

        // y counts from the top of the screen, above the content view.
        bridge("mraid://expand?width=100&height=50&x=10&y=" + (20 + activity.findViewById(android.R.id.content).getTop()));
        // x and y become margins in pixels. x=10 gives leftMargin (int)(10*density). y, once the
        // content view's top offset is taken off, leaves 20 dp, so topMargin is (int)(20*density).
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) internal.mainWebviewLayout.getLayoutParams();
        assertEquals((int) (10 * density), placed.leftMargin);
        assertEquals((int) (20 * density), placed.topMargin);
        bridge("mraid://close");

        // An expand with a URL loads that URL into rhythmExpandView's twoPartWebView.
        bridge("mraid://expand?URL=" + server.base() + "/expanded.html");
        assertEquals(server.base() + "/expanded.html", shadowOf(internal.rhythmExpandView.twoPartWebView).getLastLoadedUrl());
        bridge("mraid://close");
        // After that close, the ad's web view is again four parent levels below webViewLayout.
        assertEquals(internal.webViewLayout, adView.getParent().getParent().getParent().getParent());

        // With nothing expanded, close ends the ad: AdClosed, then AdStopped.
        bridge("mraid://close");
        waitForEvent(RhythmEvent.AdClosed);
        waitForEvent(RhythmEvent.AdStopped);
        waitForRequest("/display/expand");
        // Four expands and five closes were bridged in total. The expand tracker (always false)
        // counts 1 and the close tracker (always true) counts 5, whatever the wait's label says.
        waitFor("close tracked twice", () -> server.requests("/display/close").size() == 5);
        assertEquals(1, server.requests("/display/expand").size());
    }

    @Test
    public void resizeKeepsTheAdOnScreen() throws Exception {
        displayStarted();
        // offsetX 10000 would put the ad far past the right edge. The resize keeps it on screen by
        // setting leftMargin to the content width minus the ad width.
        bridge("mraid://resize?width=100&height=50&offsetX=10000&offsetY=0");
        waitForEvent(RhythmEvent.AdExpanded);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) activity.findViewById(5010).getLayoutParams();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The expected width is rounded to the nearest pixel: at density 1.5, 100 dp is 150.0 +
        // 0.5, which gives 150.
        int width = (int) (100 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(width, params.width);
        assertEquals(content.getWidth() - width, params.leftMargin);
        bridge("mraid://close");
        waitForEvent(RhythmEvent.AdUnExpanded);
        assertEquals(ad, internal.getParent());
    }

    @Test
    public void availableMapUrlsAndTrackingUrlsFromTheAd() throws Exception {
        // Serves mapped.js so that, once the key creative is mapped, the intercepted
        // /js/creative.js request is answered with this file's text.
        serve("mapped.js", "var mapped = true;");
        displayStarted();
        bridge("mraid://available");
        assertTrue(adScripts.contains("mraid.internal.fireEvent('ready', [])"));

        bridge("vpaid://onAdExtMapURLRequest?keys=creative");
        // Calls the web view client's interception directly, as WebView would for a subresource
        // request.
        WebResourceResponse response = shadowOf(adView).getWebViewClient().shouldInterceptRequest(adView, request(server.base() + "/js/creative.js"));
        assertEquals("var mapped = true;", new String(response.getData().readAllBytes()));
        // After unmapping, the same request returns null, which lets WebView fetch it from the
        // network as usual.
        bridge("vpaid://onAdExtUnMapURLRequest?keys=creative");
        assertNull(shadowOf(adView).getWebViewClient().shouldInterceptRequest(adView, request(server.base() + "/js/creative.js")));

        // A tracking URL fired by the ad is requested with the same x-vast-client header as the
        // VAST trackers.
        bridge("vpaid://onAdExtFireTrackingUrl?trackingKey=Impression&url=" + server.base() + "/ext/track");
        waitForRequest("/ext/track");
        assertEquals("demo", server.requests("/ext/track").get(0).headers.get("x-vast-client"));
    }

    /**
     * A GET subresource request with no headers; only getUrl carries test data.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<String, String>();
            }
        };
    }

    @Test
    public void playVideoPlaysTheUrlInTheActivityAndItsEndResumesTheAd() throws Exception {
        displayStarted();
        String video = server.base() + "/video.mp4";
        // playVideo pauses the ad and launches the activity with activityType 3, which plays the
        // URL in a native video view.
        bridge("mraid://playVideo?url=" + video);
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.pauseAd();"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("activityType", 0));
        ActivityController<BrameNoAdActivity> player = Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup();
        NativeVideoPlayerView view = (NativeVideoPlayerView) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(video, shadowOf(view.videoView).getVideoURIString());
        assertNotNull(view.videoView.getParent());
        // Completion is signalled directly with a null MediaPlayer. It finishes the player
        // activity and sends resumeAd to the ad.
        view.onCompletion(null);
        assertTrue(player.get().isFinishing());
        assertTrue(adScripts.contains("javascript:net.rnmd.vpaid.resumeAd();"));
    }

    @Test
    public void forceOrientationLocksTheActivityOnlyWhenItsManifestEntryAllows() throws Exception {
        displayStarted();
        bridge("mraid://expand");
        String orientation = "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=landscape";
        // While the manifest entry lacks orientation config changes, forceOrientation is ignored
        // and the requested orientation stays unspecified.
        bridge(orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Registers the activity with configChanges for orientation and screen size in the shadow
        // package manager. With that entry, the same command locks the activity to landscape.
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = activity.getClass().getName();
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        bridge(orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void vibrateNeedsThePermission() throws Exception {
        displayStarted();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // dur is in seconds, so 0.5 means 500 ms. Nothing vibrates (0 ms) until VIBRATE is among
        // the package's requested permissions.
        bridge("vpaid://onAdExtVibrate?dur=0.5");
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions =
                new String[] {Manifest.permission.VIBRATE};
        bridge("vpaid://onAdExtVibrate?dur=0.5");
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }
}
