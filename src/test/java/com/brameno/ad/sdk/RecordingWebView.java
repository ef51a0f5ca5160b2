package com.brameno.ad.sdk;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Robolectric's WebView shadow, keeping every script a web view was given, not only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /**
     * Each web view has its own shadow, so this list holds one web view's scripts.
     */
    final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

    public static List<String> scriptsOf(WebView webView) {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // super is still called, so the shadow's own record of the last script stays current.
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Only javascript: urls are kept, so page loads such as the template never appear among
        // the scripts.
        if (url.startsWith("javascript:")) {
            scripts.add(url);
        }
        super.loadUrl(url);
    }
}
