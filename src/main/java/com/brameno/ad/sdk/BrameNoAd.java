/*
 * A FrameLayout that runs one ad request at a time. loadAd marks the parameters busy and, on a
 * JobRunner thread, gathers SDK settings and requests the master config; configLoaded then walks
 * the config's mediation list by index, and each AdRequestRunnable reports back through
 * dataNotLoaded or videoSessionLoaded. A loaded session becomes a RhythmVideoAdInternal child
 * view, which startAd plays in place or hands to BrameNoAdActivity through ActivityIPCHelper.
 * Listener calls are posted to the main thread, and tracking and exception reports are driven by
 * config values. The busy flag is cleared by cancelAd, by errors and by dispatchEvent, while
 * mIsAdRequestCancelled makes late callbacks return early.
 */
package com.brameno.ad.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.brameno.ad.sdk.config.AdMediation;
import com.brameno.ad.sdk.config.RhythmServerConfigInterface;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.remote.AdRequestRunnable;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.remote.RhythmLocationManager;
import com.brameno.ad.sdk.remote.ServerConfigAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.JobRunner;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;
import com.brameno.ad.sdk.view.AdSkippableStateTask;
import com.brameno.ad.sdk.view.ClickHandler;
import com.brameno.ad.sdk.view.RhythmEventTracking;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.ad.sdk.view.VideoAdActivityListener;
import com.brameno.ad.sdk.view.VpaidWebViewSetupTask;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The ad view that a publisher puts in its layout: it loads the configuration and an ad, plays the
 * ad in place or fullscreen, and sends the ad's events to the registered listeners.
 */
public final class BrameNoAd extends FrameLayout implements RhythmServerConfigInterface, RhythmAdServerInterface {

    public Context context;
    public RhythmAdParameters rhythmAdParameters;
    public RhythmVideoAdInternal rhythmVideoAdInternal;
    public VideoAdActivityListener videoAdActivityListener;
    public BrameNoAdActivity fullscreenActivity;
    /**
     * Set by cancelAd and reset by loadAd. While it is set, dataNotLoaded and the posted part of
     * videoSessionLoaded return at once, so callbacks of a dropped request do nothing.
     */
    public boolean mIsAdRequestCancelled = false;
    /**
     * Read together with event by BrameNoAdActivity.onDestroy: when the ad view is gone and an
     * event is held, it is dispatched with these parameters.
     */
    public HashMap<String, String> rhythmEventInfo;
    public RhythmEvent event;
    /**
     * When set, dispatchEvent clears it and asks the next mediation instead of telling the
     * listeners.
     */
    public boolean isNoAd = false;
    /**
     * Position in getAdMediationUrls of the mediation being asked. loadAd resets it,
     * requestMediation moves it on, and fireTracking uses it to fill the mediationName macro.
     */
    public int mediationIndex = 0;
    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    /**
     * Guarded by its own monitor; dispatchRhythmEvent copies the list under the lock, so a
     * listener called from that copy may add listeners.
     */
    private final ArrayList<RhythmEventListener> rhythmEventListeners = new ArrayList<RhythmEventListener>();
    private final RhythmLocationManager rhythmLocationManager;
    /**
     * Used for work that touches views or calls listeners, so both happen on the main thread
     * whatever thread the callback came from.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BrameNoAd(Context activityContext) {
        super(activityContext);
        this.context = activityContext;
        this.rhythmAdParameters = new RhythmAdParameters(this);
        this.rhythmLocationManager = new RhythmLocationManager(activityContext);
        // The user agent and screen size go into static Util fields, so the most recently
        // constructed BrameNoAd sets them for every instance.
        Util.userAgent = WebSettings.getDefaultUserAgent(activityContext);
        DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
        Util.screenWidth = String.valueOf(displayMetrics.widthPixels);
        Util.screenHeight = String.valueOf(displayMetrics.heightPixels);
    }

    public static String getSDKVersion() {
        return "6.3";
    }

    public final void addRhythmEventListener(RhythmEventListener listener) {
        synchronized (rhythmEventListeners) {
            rhythmEventListeners.add(listener);
        }
    }

    /**
     * Fetches the configuration, then asks the mediations in turn for an ad; AdLoaded or AdError
     * follows.
     */
    public final void loadAd() {
        // A second loadAd while one is in process leaves the running request alone and only
        // reports AD_ALREADY_EXISTS as an AdError.
        if (rhythmAdParameters.isAdInProcess) {
            sendError(NoAdReason.AD_ALREADY_EXISTS);
            return;
        }
        rhythmAdParameters.isAdInProcess = true;
        mIsAdRequestCancelled = false;
        mediationIndex = 0;
        // The settings and the config request run off the UI thread; the result comes back through
        // this object as configLoaded or configError.
        JobRunner.instance.submit(new Runnable() {
            @Override
            public void run() {
                RhythmAdServerAPI rhythmAdServerAPI = new RhythmAdServerAPI(context, rhythmAdParameters);
                rhythmAdServerAPI.rhythmLocationTracker = rhythmLocationManager;
                rhythmAdServerAPI.sdkSettingsHashmap = new HashMap<String, String>();
                rhythmAdServerAPI.addSDKSettings();
                rhythmAdParameters.sdkHashMap = rhythmAdServerAPI.sdkSettingsHashmap;
                // The config adds its trackers anew on every load.
                rhythmAdParameters.trackingHashMap = null;
                new ServerConfigAPI(BrameNoAd.this, rhythmAdParameters).requestServerConfig(BrameNoAd.this, rhythmAdParameters.masterConfigUrl, false);
            }
        });
    }

    /**
     * Plays the loaded ad, in BrameNoAdActivity when the ad is fullscreen.
     */
    public final void startAd() {
        // Before a session has loaded there is nothing to play, so the call is ignored and no
        // event is sent.
        if (rhythmVideoAdInternal == null) {
            return;
        }
        // A fullscreen ad hands this object to BrameNoAdActivity under an IPC key; with
        // activityType 1 the activity moves the ad view into its window and starts it there.
        if (rhythmAdParameters.isFullscreen()) {
            Intent intent = new Intent(context, BrameNoAdActivity.class);
            intent.putExtra("activityType", 1);
            intent.putExtra("ipckey", ActivityIPCHelper.putParams(this));
            context.startActivity(intent);
        } else {
            rhythmVideoAdInternal.startAd();
        }
    }

    public final void pauseAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.pauseAd();
        }
    }

    public final void resumeAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.resume();
        }
    }

    public final void stopAd() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.stop();
        }
    }

    /**
     * Drops the ad request in progress: no AdLoaded follows, and a new loadAd may start.
     */
    public final void cancelAd() {
        // The flag makes late callbacks of the running request return. Clearing the busy state
        // lets loadAd run again at once, and loadAd resets the flag.
        mIsAdRequestCancelled = true;
        clearBusyState();
    }

    /**
     * Asks the ad whether it can be skipped; the answer comes as AdSkippableStateReturn.
     */
    public final void getAdSkippableState() {
        if (rhythmVideoAdInternal != null) {
            new AdSkippableStateTask(rhythmVideoAdInternal).run();
        }
    }

    @Override
    public final void configLoaded(RhythmAdParameters parameters) {
        // With the config's bypass-proxy value set, the JVM proxy properties are cleared before
        // the mediation requests; endLoad puts them back when no ad view results.
        if (Util.parseBooleanValue(getValueFromConfig(RhythmConstants.BYPASS_PROXY))) {
            ProxySettings.bypassProxy(context, this);
        }
        requestMediation(0);
    }

    @Override
    public final void configError(NoAdReason adReason) {
        clearBusyState();
        sendError(adReason);
    }

    /**
     * Example with two mediations: index 0 asks the first. If it fails, dataNotLoaded asks index
     * 1. If that fails too, isNextMediationAvailable(1) is false and the load ends with that
     * failure's reason. A call here with index 2 ends with NO_AD.
     */
    private void requestMediation(int index) {
        mediationIndex = index;
        ArrayList<AdMediation> mediations = rhythmAdParameters.getAdMediationUrls();
        // Past the end of the list, as when dispatchEvent moves on from the last mediation, the
        // load ends with NO_AD.
        if (index >= mediations.size()) {
            endLoad(NoAdReason.NO_AD);
            return;
        }
        AdMediation adMediation = mediations.get(index);
        RhythmAdServerAPI rhythmAdServerAPI = new RhythmAdServerAPI(context, rhythmAdParameters);
        rhythmAdServerAPI.adMediation = adMediation;
        rhythmAdServerAPI.rhythmAdServerInterface = this;
        rhythmAdServerAPI.rhythmLocationTracker = rhythmLocationManager;
        HashMap<String, String> macros = new HashMap<String, String>();
        macros.put("mediationName", RhythmAdParameters.getValidString(adMediation.name));
        // Macros in the mediation's URL, mediationName among them, are filled in before the
        // request is handed to JobRunner.
        String url = new RhythmConfigHelper(rhythmAdParameters).getMacroReplacedInTrackingUrl(adMediation.url, true, macros);
        JobRunner.instance.submit(new AdRequestRunnable(rhythmAdServerAPI, url, this));
    }

    @Override
    public final void dataNotLoaded(NoAdReason noAdReason) {
        if (mIsAdRequestCancelled) {
            return;
        }
        if (isNextMediationAvailable(mediationIndex)) {
            requestMediation(mediationIndex + 1);
        } else {
            endLoad(noAdReason);
        }
    }

    /**
     * Ends a load that gives no ad view, putting back the proxy that the config bypassed.
     */
    private void endLoad(NoAdReason reason) {
        clearBusyState();
        if (Util.parseBooleanValue(getValueFromConfig(RhythmConstants.BYPASS_PROXY))) {
            ProxySettings.restoreProxy(context, this);
        }
        sendError(reason);
    }

    @Override
    public final void videoSessionLoaded(final VideoAdSession session) {
        // Runs on the main thread because it adds views. The cancel check is made inside the
        // posted runnable, so a cancel that lands before the post runs still drops the session.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mIsAdRequestCancelled) {
                    return;
                }
                // A session flagged noAd counts as a failed mediation. The parser sends one for no
                // Ad, for a wrapper past the level limit and for an ad without InLine.
                if (session.noAd) {
                    dataNotLoaded(NoAdReason.NO_AD);
                    return;
                }
                // Any earlier ad view is removed, so the new one is the only child.
                removeAllViews();
                rhythmVideoAdInternal = new RhythmVideoAdInternal(context, session, BrameNoAd.this, rhythmAdParameters);
                addView(rhythmVideoAdInternal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // width and height start at -1, so the first layout always counts as a change and
                // calls resizeAdView.
                globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int width = -1, height = -1;

                    // Only a change of size is passed on: resizing lays the ad out again.
                    @Override
                    public void onGlobalLayout() {
                        if (rhythmVideoAdInternal != null && (rhythmVideoAdInternal.getWidth() != width || rhythmVideoAdInternal.getHeight() != height)) {
                            width = rhythmVideoAdInternal.getWidth();
                            height = rhythmVideoAdInternal.getHeight();
                            resizeAdView();
                        }
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
                new VpaidWebViewSetupTask(rhythmVideoAdInternal).run();
            }
        });
    }

    public final boolean isNextMediationAvailable(int index) {
        // True when a mediation follows index. With 3 mediations, index 1 gives 2 < 3 (true), and
        // index 2 gives 3 < 3 (false).
        return index + 1 < rhythmAdParameters.getAdMediationUrls().size();
    }

    /**
     * The end of an ad: a NO_AD error with mediations left asks the next one, anything else goes
     * to the listeners.
     */
    public final void dispatchEvent(RhythmEvent rhythmEvent, HashMap<String, String> params) {
        // isNoAd is cleared before moving on, so the next ad's end is reported to the listeners
        // unless the flag is set again.
        if (isNoAd) {
            isNoAd = false;
            requestMediation(mediationIndex + 1);
        } else {
            // The busy flag is cleared before the listeners are called, so a listener may call
            // loadAd from its callback.
            clearBusyState();
            dispatchRhythmEvent(rhythmEvent, params);
        }
    }

    public final void dispatchRhythmEvent(final RhythmEvent rhythmEvent, final HashMap<String, String> params) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners are copied under the lock and called outside it, so a slow listener
                // never holds the lock.
                ArrayList<RhythmEventListener> listeners;
                synchronized (rhythmEventListeners) {
                    listeners = new ArrayList<RhythmEventListener>(rhythmEventListeners);
                }
                for (RhythmEventListener listener : listeners) {
                    listener.onRhythmEvent(rhythmEvent, params);
                }
            }
        });
    }

    private void sendError(NoAdReason reason) {
        // The error takes the form of a bridge call, so the same query fills tracking's
        // vpaidEventParameters macro and, through getVpaidEventParams, the listeners' parameters.
        String bridgeParams = "sdk://customEvent?errorCode=" + reason.name();
        trackVpaidEvent(RhythmEvent.AdError.name(), bridgeParams);
        dispatchRhythmEvent(RhythmEvent.AdError, ClickHandler.getVpaidEventParams(bridgeParams));
    }

    public final void clearBusyState() {
        rhythmAdParameters.isAdInProcess = false;
    }

    public final void resizeAdView() {
        if (rhythmVideoAdInternal != null) {
            rhythmVideoAdInternal.resetTimerAndSkipPosition();
        }
    }

    public final void removeLayoutObserver() {
        if (globalLayoutListener != null) {
            // Removes only the listener set by the latest videoSessionLoaded; the field still
            // holds it afterwards.
            getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    public final void stopLocationUpdates() {
        rhythmLocationManager.stopLocationUpdates();
    }

    public final void setVideoActivityBackground(int color) {
        if (fullscreenActivity != null) {
            fullscreenActivity.getWindow().getDecorView().setBackgroundColor(color);
        }
    }

    /**
     * The config's value for key as text, "" when there is none.
     */
    public final String getValueFromConfig(String key) {
        // Safe when the config map is null or lacks the key. Any other value is converted with
        // toString.
        HashMap<String, Object> config = rhythmAdParameters.configKeyValuePairs;
        Object value = config == null ? null : config.get(key);
        return value == null ? "" : value.toString();
    }

    public final void fireTracking(String eventName) {
        fireTracking(eventName, null);
    }

    /**
     * Fires the config's tracking entries for the event, off the UI thread, with the given macros
     * and the mediation's name.
     */
    public final void fireTracking(final String eventName, HashMap<String, String> macros) {
        // The caller's map is copied, so adding mediationName never changes it, and the job gets a
        // map that no other code holds.
        final HashMap<String, String> trackingMacros = macros == null ? new HashMap<String, String>() : new HashMap<String, String>(macros);
        ArrayList<AdMediation> mediations = rhythmAdParameters.getAdMediationUrls();
        // mediationIndex can equal the list size after the last mediation; that case gives an
        // empty name here instead of an index error.
        String mediationName = mediationIndex < mediations.size() ? mediations.get(mediationIndex).name : "";
        trackingMacros.put("mediationName", RhythmAdParameters.getValidString(mediationName));
        JobRunner.instance.submit(new Runnable() {
            @Override
            public void run() {
                // An exception thrown by tracking is caught on the worker thread and passed to
                // reportException instead of leaving the job.
                try {
                    new RhythmEventTracking(context, BrameNoAd.this, rhythmAdParameters).startTracking(eventName, trackingMacros);
                } catch (Exception e) {
                    reportException(e);
                }
            }
        });
    }

    /**
     * Tracks an event of the ad with its name and the query of its bridge call as macros.
     */
    public final void trackVpaidEvent(String eventName, String bridgeParams) {
        HashMap<String, String> macros = new HashMap<String, String>();
        macros.put("eventName", eventName);
        String query = Util.isNull(bridgeParams) ? null : Uri.parse(bridgeParams).getEncodedQuery();
        macros.put("vpaidEventParameters", query == null ? "" : query);
        fireTracking(eventName, macros);
    }

    public final void reportException(Exception exception) {
        reportException(exception, true, "");
    }

    public final void reportException(Exception exception, Thread thread) {
        reportException(exception, true, thread.getName());
    }

    public final void reportException(Thread thread, Exception exception) {
        reportException(exception, true, thread.getName());
    }

    /**
     * Logs the exception and, when report is set and the config enables it, sends its text, cut
     * to exReportSizeLimit, to exReportUrl.
     */
    public final void reportException(Exception exception, boolean report, String info) {
        RLog.e(exception, "Exception %s", RhythmAdParameters.getValidString(info));
        String exReportUrl = getValueFromConfig(RhythmConstants.EXREPORTURL);
        // A report is sent only when report is true, the config's enable value parses as true and
        // a report URL is configured; otherwise the exception is only logged.
        if (report && Util.parseBooleanValue(getValueFromConfig(RhythmConstants.EXREPORTENABLED)) && !Util.isNull(exReportUrl)) {
            StringWriter text = new StringWriter();
            text.append(RhythmAdParameters.getValidString(info)).append(' ');
            exception.printStackTrace(new PrintWriter(text));
            String reportText = text.toString();
            try {
                // The limit is parsed as a double and truncated, so "500" and "500.5" both cut the
                // text to 500 characters. A negative limit keeps the whole text. A missing or
                // non-numeric value throws NumberFormatException, which is only logged, and the
                // text stays uncut.
                int sizeLimit = (int) Double.parseDouble(getValueFromConfig(RhythmConstants.EXREPORTSIZELIMIT));
                if (sizeLimit >= 0 && sizeLimit < reportText.length()) {
                    reportText = reportText.substring(0, sizeLimit);
                }
            } catch (NumberFormatException e) {
                RLog.d("exReportSizeLimit: " + e);
            }
            // The report goes in an exception query parameter, joined with & when the URL already
            // has a query and with ? otherwise.
            String url = exReportUrl + (exReportUrl.contains("?") ? "&" : "?") + "exception=" + Util.urlEncode(reportText);
            new RhythmAdServerAPI(context, rhythmAdParameters).executeTrackingUrl("exception", url, null, this, null);
        }
    }
}
