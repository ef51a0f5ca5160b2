/*
 * Drives PublisherActivity through a whole ad load and playback under Robolectric, with the stub
 * server serving the master config and the template. It polls the main looper until the ad's
 * WebView appears, calls the page-finished callback by hand, then feeds the bridge interface a
 * fixed list of VPAID calls. After each call it idles the looper, so work posted to the main
 * thread runs before the next call.
 */
package com.brameno.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Runs PublisherActivity under Robolectric against the stub server. Robolectric runs no
 * JavaScript, so this plays the template page's part: the page finishing, then its bridge calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(StubServer.defaultFolder());
        Intent intent = new Intent().putExtra("masterConfigUrl", server.base() + "/master.json");
        PublisherActivity activity = Robolectric.buildActivity(PublisherActivity.class, intent).setup().get();
        WebView webView = null;
        // Polls up to 1000 times with 10 ms sleeps, about 10 s in all. The config and ad requests
        // run on JobRunner threads, and the WebView is only added when videoSessionLoaded's posted
        // runnable runs on the main looper. If it never appears, webView stays null and the next
        // line throws.
        for (int i = 0; i < 1000 && webView == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            webView = activity.ad.findViewWithTag(RhythmConstants.UI_TAG_AD_WEBVIEW);
        }
        // Stands in for the callback a real WebView fires when the template finishes loading; it
        // comes before any bridge call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, server.base() + "/template.html");
        RhythmVideoAdInternal.WebAppInterface page = (RhythmVideoAdInternal.WebAppInterface) shadowOf(webView).getJavascriptInterface("rnmdBridgeCalls");
        // onAdLoaded comes first and carries a duration query, since PublisherActivity's listener
        // calls startAd on AdLoaded; the other calls follow in playback order.
        for (String call : new String[] {"onAdLoaded?adDuration=15", "onAdStarted", "onAdImpression", "onAdVideoComplete", "onAdStopped"}) {
            page.onBridgeCalls("vpaid://" + call);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The sleep and the last idle give tracking jobs submitted to JobRunner, and whatever they
        // post back, time to run before the server stops.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
