/*
 * Fires the tracking configured for each ad event. For an event it reads that event's Tracking
 * entries, and fireTracking lets each one through only if the time stored in shared preferences
 * under its name allows it. Depending on the entry, it then sends a form POST on a worker thread,
 * calls RhythmAdServerAPI, or queues the URL for an iframe delegate page. That page is loaded in a
 * hidden WebView and sent the queued URLs as JavaScript calls. The WebView, the URL queue and its
 * ready flag are static and shared by all instances. The queue drains only after onPageFinished
 * has seen the delegate URL.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmEventTracking {

    /**
     * Watches page loads in the shared delegate WebView so that queued iframe URLs are sent only
     * once the delegate page exists.
     */
    final class AppWebViewClient extends WebViewClient {

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                super.onPageFinished(view, url);
                // The match is an exact string comparison, so a page that finishes under any other
                // URL sets no flag and drains nothing.
                if (url.equals(RhythmAdParameters
                        .getValidString(rhythmAdParameters.iframeTrackingDelegateUrl))) {
                    iframeDelegateWebViewAvailable = true;
                    startTrackingImplementation();
                }
            } catch (Exception ex) {
                RLog.d("RhythmEventTracking onPageFinished ex: " + ex);
                if (null != rhythmAdParameters) {
                    if (null != rhythmAdParameters.mBrameNoAd) {
                        BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
                        mBrameNoAd.reportException(Thread.currentThread(), ex);
                    }
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // Returning false lets the WebView load every navigation itself.
            return false;
        }
    }

    /**
     * Maps an event name to its configured entries. It is taken from the parameters at
     * construction and stays null without them.
     */
    private HashMap<String, ArrayList<Tracking>> trackingHashMap = null;
    private RhythmAdServerInterface rhythmAdServerInterface = null;
    /**
     * Replaced on each startTracking call, including the nested call made for an iframe entry.
     */
    private HashMap<String, String> trackingMacroHashmap;
    Context context = null;

    /**
     * Static, so one delegate WebView, its ready flag and the queue of iframe URLs are shared by
     * every instance; the first caller's context creates it.
     */
    static WebView trackingWebView = null;

    /**
     * First-in, first-out queue of iframe tracking URLs. Entries are appended in startTracking and
     * removed from index 0 when draining, always under iFrameUrlsLock.
     */
    static ArrayList<String> iFrameUrls = new ArrayList<String>();
    /**
     * Stays true once set; nothing here clears it.
     */
    static boolean iframeDelegateWebViewAvailable = false;
    RhythmAdParameters rhythmAdParameters = null;

    /**
     * This lock belongs to each instance and is only ever tried, never waited on, so a drain that
     * finds it held is skipped rather than queued.
     */
    ReentrantLock iframeDelegateLock = new ReentrantLock();
    static ReentrantLock iFrameUrlsLock = new ReentrantLock();

    public RhythmEventTracking(Context context,
                               RhythmAdServerInterface rhythmAdServerInterface,
                               RhythmAdParameters rhythmAdParameters) {
        this.context = context;
        this.rhythmAdParameters = rhythmAdParameters;
        // Without parameters the map stays null, and startTracking returns at once.
        if (null != rhythmAdParameters) {
            this.trackingHashMap = rhythmAdParameters.getTrackingHashMap();
        }
        this.rhythmAdServerInterface = rhythmAdServerInterface;
    }

    /**
     * Without a tracking map nothing fires. The macro map is stored on the instance for this
     * event's entries; an iframe entry's follow-up call has its own.
     */
    public final void startTracking(final String event, HashMap<String, String> trackingMacroHashmap) {
        this.trackingMacroHashmap = trackingMacroHashmap;
        if (trackingHashMap == null) {
            return;
        }
        String url = "";
        ArrayList<Tracking> trackingAry = null;
        Tracking tracking = null;
        // All entries in this call are throttled against the same timestamp.
        long time = Calendar.getInstance().getTimeInMillis();
        trackingAry = trackingHashMap.get(event);
        if (null != trackingAry) {
            for (int i = 0; i < trackingAry.size(); i++) {
                tracking = trackingAry.get(i);
                String timeInterval = tracking.timeInterval;
                String trackingEventName = tracking.name;
                // fireTracking both decides whether the entry fires and records its next allowed
                // time, so calling it has side effects even when nothing is sent.
                if (fireTracking(trackingEventName, time, timeInterval)) {
                    String type = tracking.type;
                    url = tracking.url;
                    final String postData, postUrl;
                    // A POST flag takes precedence over the type, so a POST entry never reaches
                    // the iframe or server API branches.
                    if (Util.parseBooleanValue(tracking.post)) {
                        String trackingPostData = tracking.post_data;
                        // Macros are replaced in the body only; the POST goes to the entry URL as
                        // it is stored.
                        postData = new RhythmConfigHelper(rhythmAdParameters).getMacroReplacedInTrackingUrl(
                                trackingPostData, true, this.trackingMacroHashmap);
                        postUrl = url;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HttpURLConnection con = null;
                                try {
                                    // Send data
                                    URL postURL = new URL(postUrl);
                                    // Content-Length counts these bytes, not characters, so the
                                    // body and the header always agree.
                                    byte[] p = postData.getBytes();
                                    int nBytes = p.length;
                                    con = (HttpURLConnection) postURL.openConnection();
                                    con.setDoOutput(true);
                                    con.setInstanceFollowRedirects(false);
                                    con.setRequestMethod("POST");
                                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                                    con.setRequestProperty("Content-Length", Integer.toString(nBytes));
                                    con.setUseCaches(false);
                                    try {
                                        OutputStream os = con.getOutputStream();
                                        DataOutputStream printout = new DataOutputStream(os);
                                        printout.write(p);
                                        // A failed write is ignored, and getResponseCode below
                                        // still runs and sends the request.
                                        printout.flush();
                                    } catch (Exception ex) {
                                    }
                                    // response code is read but not checked
                                    con.getResponseCode();
                                } catch (Exception ex) {
                                    RLog.d("Error sending POST tracking to R1: " + ex);
                                } finally {
                                    if (con != null){
                                        con.disconnect();
                                    }
                                }
                            }
                        });
                        try {
                            thread.start();
                            // join makes the caller wait for the request, so POST entries go out
                            // one after another before the loop continues.
                            thread.join();
                        } catch (Exception ex) {
                            RLog.d("Error sending POST tracking to R1: " + ex);
                        }
                    } else if (type.equalsIgnoreCase("iframe")) {
                        iFrameUrlsLock.lock();
                        // Queued here, this URL is sent later when startTrackingImplementation
                        // drains the queue through the delegate page.
                        iFrameUrls.add(url);
                        iFrameUrlsLock.unlock();
                        HashMap<String, String> tempDataMap = new HashMap<String, String>();
                        String encodedURL = url;
                        try {
                            // Encoding keeps the whole URL as one parameter value; if encoding
                            // fails, the finally block still stores the raw URL.
                            encodedURL = URLEncoder.encode(encodedURL, "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                        } finally {
                            tempDataMap.put("vpaidEventParameters", "event=" + trackingEventName + "&url=" + encodedURL);
                        }
                        // An entry named after its own event would fire itself again without end.
                        if (!trackingEventName.equals(event)) {
                            // The nested call fires any entries stored under this entry's name,
                            // with this map as their macros, and it overwrites the instance macro
                            // map.
                            startTracking(trackingEventName, tempDataMap);
                        }
                        // Restores the caller's macro map so that later entries in this loop still
                        // use it after the nested call.
                        this.trackingMacroHashmap = trackingMacroHashmap;
                    } else {
                        RhythmAdServerAPI rhythmAdServerAPI = new RhythmAdServerAPI(context, rhythmAdParameters);
                        // The outer event name, not the entry name, is passed to the server API
                        // along with the current macros.
                        rhythmAdServerAPI.executeTrackingUrl(event, url, tracking.headers, rhythmAdServerInterface, this.trackingMacroHashmap);
                    }
                }
            }

            iFrameUrlsLock.lock();
            // The size is read under the lock because other instances may be changing the shared
            // queue at the same time.
            int iFrameUrlsSize = iFrameUrls.size();
            iFrameUrlsLock.unlock();
            if (iFrameUrlsSize > 0) {
                // The context must be an Activity; any other context makes this cast throw
                // ClassCastException before anything is posted.
                Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The first use creates the WebView and loads the delegate; draining
                            // starts from onPageFinished. Later calls drain at once once the page
                            // is ready. With no delegate URL the queue is never drained.
                            if (null == trackingWebView) {
                                trackingWebView = new WebView(context);
                                trackingWebView.getSettings().setJavaScriptEnabled(true);
                                trackingWebView.setWebViewClient(new AppWebViewClient());
                                if (null != rhythmAdParameters) {
                                    if (!RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl).equals("")) {
                                        trackingWebView.loadUrl(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl));
                                    }
                                }
                            } else {
                                startTrackingImplementation();
                            }
                        } catch (Exception ex) {
                            // Catch and notify Exception Handler instance
                            if (null != rhythmAdParameters) {
                                if (null != rhythmAdParameters.mBrameNoAd) {
                                    BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
                                    mBrameNoAd.reportException(Thread.currentThread(), ex);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Decides whether an entry may fire now and, if it does, stores its next allowed time in
     * shared preferences under the entry's name, so entries that share a name share one limit
     * across events. An interval of "30" at timeNow 1000000 stores "1030000.0", and later calls
     * return false until the time reaches 1030000. "never" stores "never", so the entry fires
     * once, and "always" fires every time. A missing preference or name fires. A non-numeric
     * interval throws NumberFormatException from parseDouble out to the caller.
     */
    private boolean fireTracking(String name, long timeNow, String timeIntervalFromJS) {
        // Events are tracked from several threads at once, so the stored times are read and
        // written back under one lock.
        synchronized (RhythmEventTracking.class) {
            Boolean fire = false;
            String validTime = "never";
            String trackingEventsTimeIntervalString = Util.readFromSharedPref(context, "trackingTimeInterval");
            JSONObject trackingTimeIntervalJson = new JSONObject();
            if (!timeIntervalFromJS.equalsIgnoreCase("never") && !timeIntervalFromJS.equalsIgnoreCase("always")) {
                // calculate the valid time till which this event is
                // blocked.
                Double blockedUntil = timeNow + (Double.parseDouble(timeIntervalFromJS) * 1000);
                validTime = String.valueOf(blockedUntil);
            } else if (timeIntervalFromJS.equalsIgnoreCase("always")) {
                validTime = "always";
            }
            try {
                if (!Util.isNull(trackingEventsTimeIntervalString)) {
                    // convert the sharedpref to json

                    trackingTimeIntervalJson = Util.getJsonObjectFromString(trackingEventsTimeIntervalString);
                    // If the stored string cannot be parsed, fire stays false and nothing is
                    // written, so the entry does not fire.
                    if (null != trackingTimeIntervalJson) // integrity test
                    {
                        if (trackingTimeIntervalJson.has(name)) {
                            // event exists in sharedpref
                            // get the time.
                            String oldTimeString = trackingTimeIntervalJson.getString(name);

                            fire = false;
                            if (oldTimeString.equalsIgnoreCase("always")) {
                                fire = true;
                            } else if (!oldTimeString.equalsIgnoreCase("never")) {
                                Double oldTime = Double.parseDouble(oldTimeString);
                                // A stored time of 0 always allows firing.
                                if (timeNow >= oldTime || oldTime == 0) {
                                    fire = true;
                                }
                            }
                        } else {
                            fire = true;
                        }
                    }
                } else {
                    fire = true;
                }

                if (fire) {
                    // Only a firing call writes, so a blocked call never extends an existing
                    // block.
                    trackingTimeIntervalJson.put(name, validTime);
                    Util.writeToSharedPref(context, "trackingTimeInterval",
                            trackingTimeIntervalJson.toString());
                }
            } catch (JSONException ex) {
                RLog.d("fireTracking JSONException: " + ex);
                // Catch and notify Exception Handler instance
                if (rhythmAdParameters != null) {
                    if (null != rhythmAdParameters.mBrameNoAd) {
                        BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
                        mBrameNoAd.reportException(Thread.currentThread(), ex);
                    }
                }
            }
            return fire;
        }
    }

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Sends each queued URL to the delegate page as a javascript: call to
     * net.rnmd.startEventTracker. If the ready flag is false, nothing is removed and the URLs wait
     * for onPageFinished.
     */
    private void startTrackingImplementation() {
        if (iframeDelegateLock.tryLock()) {
            if (iframeDelegateWebViewAvailable) {
                String scriptCall = "";
                try {
                    String urlToCall = null;
                    do {
                        urlToCall = null;
                        // The queue lock is held only around each removal, so URLs added while
                        // draining are picked up in the same loop.
                        iFrameUrlsLock.lock();
                        if (iFrameUrls.size() > 0) {
                            urlToCall = iFrameUrls.remove(0);
                        }
                        iFrameUrlsLock.unlock();
                        if (null != urlToCall) {
                            scriptCall = "net.rnmd.startEventTracker(" + toJsStringLiteral(urlToCall) + ")";
                            // A javascript: URL runs the script in the page already loaded rather
                            // than navigating away from the delegate.
                            trackingWebView.loadUrl(String.format("javascript:%s", scriptCall));
                        }
                    } while (urlToCall != null);
                } catch (Exception ex) {
                    // URLs not yet removed when this happens stay queued for the next drain.
                    RLog.d(" @@@@@@@@@ Exception trying to call: " + scriptCall + " : " + ex.getMessage());

                    if (rhythmAdParameters != null) {
                        if (null != rhythmAdParameters.mBrameNoAd) {
                            BrameNoAd mBrameNoAd = rhythmAdParameters.mBrameNoAd;
                            mBrameNoAd.reportException(Thread.currentThread(), ex);
                        }
                    }
                }
            }
            iframeDelegateLock.unlock();
        }
    }
}
