package com.brameno.ad.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a publisher's Activity with a BrameNoAd against a stub server serving a copy of stubs/, and
 * plays the pages' part through the bridges the SDK registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AdTestSupport {

    /**
     * A per-test copy of stubs/, so serve, edit and setConfig never change the shared files.
     */
    protected File folder;
    protected StubServer server;
    protected Activity activity;
    protected BrameNoAd ad;
    /**
     * The listener may run off the test thread. events and eventParams are kept index-aligned
     * under the events lock.
     */
    protected final List<RhythmEvent> events = Collections.synchronizedList(new ArrayList<RhythmEvent>());
    protected final List<HashMap<String, String>> eventParams = Collections.synchronizedList(new ArrayList<HashMap<String, String>>());

    @Before
    public void startAd() throws IOException {
        folder = Files.createTempDirectory("stubs").toFile();
        for (File file : StubServer.defaultFolder().listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        server = new StubServer(folder);
        // setup() takes the activity through create, start and resume before the ad view is
        // attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new BrameNoAd(activity);
        // The ad must be in the view tree so webView() can find its web views by tag from the
        // root.
        activity.setContentView(ad);
        ad.rhythmAdParameters.masterConfigUrl = server.base() + "/master.json";
        ad.rhythmAdParameters.getAppHashMap().put("placement", "preroll");
        ad.rhythmAdParameters.getAppHashMap().put("appId", "demo");
        ad.addRhythmEventListener(new RhythmEventListener() {
            @Override
            public void onRhythmEvent(RhythmEvent event, HashMap<String, String> params) {
                synchronized (events) {
                    events.add(event);
                    eventParams.add(params);
                }
            }
        });
    }

    @After
    public void stopAd() {
        // Destroys the ad's web view, if any, before the server stops.
        if (ad.rhythmVideoAdInternal != null) {
            ad.rhythmVideoAdInternal.destroyWebView();
        }
        server.stop();
    }

    /** Writes a file of the test's own for the stub server to serve, with {base} as in stubs/. */
    protected void serve(String name, String content) throws IOException {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Replaces text in one of the served files. */
    protected void edit(String name, String text, String replacement) throws IOException {
        String content = new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
        assertTrue(name + " holds " + text, content.contains(text));
        serve(name, content.replace(text, replacement));
    }

    static {
        // Sends Robolectric's log, including RLog output, to stdout.
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** Sets a top-level key of one of the served JSON configs. */
    protected void setConfig(String name, String key, Object value) throws Exception {
        File file = new File(folder, name);
        org.json.JSONObject config = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        config.put(key, value);
        // The whole file is rewritten from JSONObject.toString(). A null value removes the key, as
        // org.json's put does.
        serve(name, config.toString());
    }

    protected static void idle() {
        // Runs every task posted to the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until condition holds, failing after ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met just at the deadline still passes.
            assertTrue("waited for " + what, System.currentTimeMillis() < deadline);
            try {
                // The sleep gives the SDK's background threads time to post their work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitForEvent(final RhythmEvent event) {
        waitFor(event.name(), () -> events.contains(event));
    }

    protected void waitForRequest(final String path) {
        waitFor("a request for " + path, () -> !server.requests(path).isEmpty());
    }

    /** Lets the SDK's own threads finish what they started, then runs the UI thread. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    protected void clearEvents() {
        synchronized (events) {
            events.clear();
            eventParams.clear();
        }
    }

    protected HashMap<String, String> paramsOf(RhythmEvent event) {
        synchronized (events) {
            // Gives the params of the latest such event. It throws IndexOutOfBoundsException when
            // the event never fired.
            return eventParams.get(events.lastIndexOf(event));
        }
    }

    protected WebView webView(String tag) {
        View root = ad.rhythmVideoAdInternal.getRootView();
        return root.findViewWithTag(tag);
    }

    protected WebView adWebView() {
        return webView(RhythmConstants.UI_TAG_AD_WEBVIEW);
    }

    /** The template page's part: a call through the bridge the SDK registered on the ad's web view. */
    protected void bridge(String url) {
        ((RhythmVideoAdInternal.WebAppInterface) shadowOf(adWebView()).getJavascriptInterface("rnmdBridgeCalls")).onBridgeCalls(url);
        // Runs what the bridge call posted to the UI thread.
        idle();
    }

    protected void finishPage(WebView webView, String url) {
        // Calls the client the SDK set, as a finished page load would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    /** Loads the stub server's ad up to the web view with the template requested. */
    protected void loadTemplate() {
        ad.loadAd();
        // adWebView() dereferences rhythmVideoAdInternal, so the null check must come first.
        waitFor("the ad's web view", () -> ad.rhythmVideoAdInternal != null && adWebView() != null);
    }

    /** Loads the stub server's ad and plays the template's part up to AdLoaded. */
    protected void loadAdLoaded() {
        loadTemplate();
        finishPage(adWebView(), server.base() + "/template.html");
        // Reports an ad duration of 15, which LoadAdTest reads back from AdLoaded.
        bridge("vpaid://onAdLoaded?adDuration=15");
        waitForEvent(RhythmEvent.AdLoaded);
    }

    protected List<String> scripts() {
        return RecordingWebView.scriptsOf(adWebView());
    }
}
